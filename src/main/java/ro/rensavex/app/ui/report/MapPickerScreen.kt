/*
 * Lets the user pick a report location on an osmdroid map confined to the SLANIC bounding box,
 * using a pin fixed at the centre of the view. The MapView is built once inside remember, after
 * the global osmdroid configuration is set. A MapListener copies the map centre and zoom into
 * Compose state on every pan or zoom. DisposableEffect ties the map to the host lifecycle. The
 * confirm button turns the current zoom into a confidence label, passes the centre to
 * ReportViewModel.setLocation, then calls onConfirmed.
 */
package ro.rensavex.app.ui.report

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.PrimaryButton

// centrul implicit al hărții
private const val SLANIC_LAT = 45.2347
/**
 * The default centre lies inside the box below: 45.2347 is between 45.2000 and 45.2700, and
 * 25.9390 is between 25.8900 and 25.9900.
 */
private const val SLANIC_LON = 25.9390

// limitele zonei în care se poate derula harta
private const val SLANIC_NORTH = 45.2700
/**
 * The same bounds decide whether a stored location is reused as the start point and also limit how
 * far the map can scroll.
 */
private const val SLANIC_SOUTH = 45.2000
private const val SLANIC_EAST = 25.9900
private const val SLANIC_WEST = 25.8900

/**
 * Sets fields on the process-wide osmdroid Configuration singleton, so it must run before the
 * MapView is constructed. Tiles are cached under filesDir/osmdroid/tiles.
 */
private fun configureOsmdroid(context: Context) {
    val conf = Configuration.getInstance()
    conf.userAgentValue = context.packageName
    val baseDir = File(context.filesDir, "osmdroid")
    conf.osmdroidBasePath = baseDir
    conf.osmdroidTileCache = File(baseDir, "tiles")
    // The cap is 150 MiB (157,286,400 bytes), and the trim target is 120 MiB (125,829,120 bytes).
    conf.tileFileSystemCacheMaxBytes = 150L * 1024 * 1024
    conf.tileFileSystemCacheTrimBytes = 120L * 1024 * 1024

    // Ștergem cache-ul osmdroid vechi din cacheDir.
    runCatching { File(context.cacheDir, "osmdroid").deleteRecursively() }
}

@Composable
fun MapPickerScreen(
    reportViewModel: ReportViewModel,
    onBack: () -> Unit,
    onConfirmed: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val initialLat = reportViewModel.latitude
    val initialLon = reportViewModel.longitude
    // Pornim de la locația existentă doar dacă nu vine de la GPS și e în zonă.
    val startsInsideSlanic = initialLat != null &&
        initialLon != null &&
        reportViewModel.locationMethod != "DEVICE_GPS" &&
        initialLat in SLANIC_SOUTH..SLANIC_NORTH &&
        initialLon in SLANIC_WEST..SLANIC_EAST
    // For example, a previous map pick at 45.25, 25.95 is reused, a DEVICE_GPS fix at the same
    // point is not, and 45.30 falls north of the box, so the default centre is used. The null
    // checks above guarantee that the !! operators succeed.
    val center = if (startsInsideSlanic) {
        initialLat!! to initialLon!!
    } else {
        SLANIC_LAT to SLANIC_LON
    }

    // The state starts at the chosen centre, so confirming without touching the map submits that
    // centre. Zoom 16.0 matches the controller's initial zoom.
    var currentLat by remember { mutableDoubleStateOf(center.first) }
    var currentLon by remember { mutableDoubleStateOf(center.second) }
    var currentZoom by remember { mutableDoubleStateOf(16.0) }
    // remember has no keys, so the view and its listener are built once for as long as this
    // composable stays in the composition.
    val mapView = remember {
        configureOsmdroid(context)
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(16.0)
            controller.setCenter(GeoPoint(center.first, center.second))
            // BoundingBox takes its arguments in north, east, south, west order.
            setScrollableAreaLimitDouble(
                BoundingBox(
                    SLANIC_NORTH,
                    SLANIC_EAST,
                    SLANIC_SOUTH,
                    SLANIC_WEST,
                ),
            )
            minZoomLevel = 13.0
            overlays.add(CopyrightOverlay(context))

            // Each callback writes into the remembered state, which recomposes the hint text and
            // feeds the confirm button. Returning false leaves the event unconsumed.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent): Boolean {
                    val c = mapCenter
                    currentLat = c.latitude
                    currentLon = c.longitude
                    return false
                }

                // A pinch zoom can move the centre as well, so the centre is read again here.
                override fun onZoom(event: ZoomEvent): Boolean {
                    currentZoom = zoomLevelDouble
                    val c = mapCenter
                    currentLat = c.latitude
                    currentLon = c.longitude
                    return false
                }
            })
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        mapView.onResume()
        // Removes the observer, then pauses and detaches the map when the screen leaves the
        // composition or the lifecycle owner changes.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onDetach()
        }
    }

    AppScreen(
        title = "Arată locul pe hartă",
        description = "Mută harta cu degetul până când acul arată locul. Mărește cu două degete.",
        onBack = onBack,
        scrollable = false,
        bottomBar = {
            PrimaryButton(
                text = "Folosește acest loc",
                onClick = {
                    val precision = when {
                        // Zoom 18.5 gives PRECIZIE_MODERATA, the initial 16.0 gives
                        // PRECIZIE_REDUSA, and 13.0 to 14.9 gives CONFIDENCE_UNKNOWN. accuracy is
                        // passed as null because no measured radius exists.
                        currentZoom >= 18.0 -> "PRECIZIE_MODERATA"
                        currentZoom >= 15.0 -> "PRECIZIE_REDUSA"
                        else -> ReportViewModel.CONFIDENCE_UNKNOWN
                    }
                    reportViewModel.setLocation(
                        lat = currentLat,
                        lon = currentLon,
                        accuracy = null,
                        method = "MAP_MARKER",
                        confidenceClass = precision,
                        correctedManually = true,
                    )
                    onConfirmed()
                },
            )
        },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory hands back the remembered view, so recomposition never creates a second
            // MapView.
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
            )
            // The -24dp offset is half the 48dp icon height. It lifts the icon so its tip, rather
            // than its middle, sits on the box centre that mapCenter reports.
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = "Locul ales",
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.Center)
                    .offset(y = (-24).dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }
        Column(
            modifier = Modifier.padding(top = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Uses the same 18.0 threshold that yields PRECIZIE_MODERATA on confirm.
            val text = when {
                currentZoom >= 18.0 -> "Harta e suficient de mărită."
                else -> "Mărește harta ca să arăți locul cât mai exact."
            }
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
