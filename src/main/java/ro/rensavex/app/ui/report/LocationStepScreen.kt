/*
 * Collects the report's location in one of three ways: the phone's current GPS fix, a map pick on
 * another screen, or a typed address geocoded against Slănic-Prahova. The composable keeps
 * transient UI state (locating, geocoding, error, pending street prompt), while the chosen
 * coordinates, method, confidence and note live in ReportViewModel and drive what is shown on each
 * recomposition. GPS goes through requestLocation, which either fetches at once or asks for
 * permission and resumes in the launcher callback. A typed note is checked by
 * looksLikeStreetWithoutNumber, then resolved by geocodeInSlanic, whose candidates must pass
 * inSlanicArea and isMoreSpecificThanTown.
 */
package ro.rensavex.app.ui.report

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.ErrorNote
import ro.rensavex.app.ui.components.OptionCard
import ro.rensavex.app.ui.components.SectionCard
import java.util.Locale
import kotlin.math.abs

// Maps the GPS accuracy radius (metres) to a confidence class.
private fun confidenceClassFor(accuracyM: Float?): String = when {
    // A null accuracy gives the unknown class; the bounds are inclusive, so 12 m or exactly 15 m
    // is high, 30 m is moderate and 80 m is reduced.
    accuracyM == null -> ReportViewModel.CONFIDENCE_UNKNOWN
    accuracyM <= 15f -> "PRECIZIE_RIDICATA"
    accuracyM <= 50f -> "PRECIZIE_MODERATA"
    else -> "PRECIZIE_REDUSA"
}

/**
 * Step 2 of the report; onNext is called only from the Continue handler, once coordinates exist or
 * the location was marked unconfirmed.
 */
@Composable
fun LocationStepScreen(
    reportViewModel: ReportViewModel,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onPickOnMap: () -> Unit,
) {
    val context = LocalContext.current
    // Both flags live only in this composition; they disable Continue and pick the spinner and
    // hint shown below.
    var isLocating by remember { mutableStateOf(false) }
    var locationError by remember { mutableStateOf<String?>(null) }

    // Receives the permission answer that requestLocation asks for; a grant continues straight
    // into the same GPS fetch, a refusal only sets an error and leaves the map option open.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            fetchDeviceLocation(
                context = context,
                onStart = { isLocating = true; locationError = null },
                onResult = { isLocating = false },
                onError = { isLocating = false; locationError = it },
                model = reportViewModel,
            )
        } else {
            locationError = "Fără permisiunea de locație nu putem folosi GPS-ul. Poți alege locul pe hartă."
        }
    }
    // Tied to this composition, so a geocode still running is cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // True from the Continue press until the geocode coroutine finishes, including the null result
    // after the 6 s timeout.
    var isGeocoding by remember { mutableStateOf(false) }

    // Street named but no house number ("Str. Unirii"): the trimmed note that
    // triggered the house-number prompt. Pressing Continue again with the same
    // note geocodes it as written.
    var pendingStreetNote by remember { mutableStateOf<String?>(null) }

    // Read fresh from the view model on every recomposition, so a map pick or geocode result shows
    // up without extra state here.
    val hasCoords = reportViewModel.latitude != null && reportViewModel.longitude != null
    val hasText = reportViewModel.locationNote.isNotBlank()
    val locationMethod = reportViewModel.locationMethod
    // Continue is enabled when we already have coordinates (from anywhere),
    // OR when there's a text note we can geocode against Slanic, and no
    // lookup is running.
    val canContinue = (hasCoords || hasText) && !isGeocoding && !isLocating

    ReportStepScaffold(
        title = "Unde ai observat?",
        step = 2,
        onBack = onBack,
        onNext = {
            focusManager.clearFocus()
            val text = reportViewModel.locationNote.trim()
            // No coordinates yet: try to place the typed note before moving on.
            if (!hasCoords && !reportViewModel.locationUnconfirmed) {
                // Example: the first Continue on "Str. Unirii" only stores the note and shows the
                // prompt; a second press with the same trimmed text skips this branch and geocodes
                // it, while any edit to the note makes the street check apply again.
                if (looksLikeStreetWithoutNumber(text) && pendingStreetNote != text) {
                    // Ask once for the house number (or a map point) before
                    // geocoding a street without one.
                    pendingStreetNote = text
                } else {
                    // Set before launching so the button is disabled at once and a double tap
                    // cannot start a second lookup.
                    isGeocoding = true
                    scope.launch {
                        // The coroutine never calls onNext: the outcome is shown on this screen
                        // and moving on takes another Continue press.
                        val hit = geocodeInSlanic(context, reportViewModel.locationNote)
                        // Always called, also on a miss, with the found flag as the third
                        // argument; a miss passes null coordinates and label.
                        reportViewModel.setLocationFromAddress(
                            hit?.lat,
                            hit?.lon,
                            hit != null,
                            hit?.label,
                        )
                        // Cleared after the view model is updated, which re-enables Continue and
                        // hides the geocoding spinner.
                        isGeocoding = false
                    }
                }
            } else {
                // Reached when coordinates already exist or the location is flagged unconfirmed,
                // so no second geocode is attempted.
                onNext()
            }
        },
        subtitle = "Alege una dintre variante.",
        buttonEnabled = canContinue,
    ) {
        // Options row: "Sunt acolo" / "Aleg pe hartă"
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Uses the same state callbacks as the permission launcher, so the fetch behaves the
            // same whether or not the permission had to be asked for first.
            OptionCard(
                title = "Sunt acum la locul respectiv",
                isSelected = locationMethod == "DEVICE_GPS",
                onClick = { requestLocation(context, launcher, onStart = { isLocating = true; locationError = null }, onResult = { isLocating = false }, onError = { isLocating = false; locationError = it }, model = reportViewModel) },
                icon = Icons.Filled.MyLocation,
                sub = "Folosim poziția GPS a telefonului",
            )
            OptionCard(
                title = "Aleg locul pe hartă",
                isSelected = locationMethod == "MAP_MARKER",
                onClick = onPickOnMap,
                icon = Icons.Filled.Map,
                sub = "Pentru când nu mai ești acolo",
            )
        }

        // Generic hint, shown only while there is no location, no lookup
        // running and none of the address prompts below applies.
        val noted = reportViewModel.locationNote.trim()
        // The street-without-number prompt applies while the note is still
        // the one that triggered it.
        val pendingStreetNumber = !hasCoords && !reportViewModel.locationUnconfirmed && !isGeocoding &&
            pendingStreetNote != null && pendingStreetNote == noted
        // Hidden while a GPS fetch or geocode runs so a stale warning does not sit next to the
        // spinner.
        val unconfirmedPrompt = reportViewModel.locationUnconfirmed && !isLocating && !isGeocoding
        // Also hidden during a geocode, because pendingStreetNumber and unconfirmedPrompt both
        // need isGeocoding to be false... only when no other prompt or spinner explains the state.
        if (!hasCoords && !isLocating && !pendingStreetNumber && !unconfirmedPrompt) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Poți să alegi o variantă de mai sus sau doar să scrii " +
                    "adresa mai jos. Un punct pe hartă este cel mai precis.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Loading spinner (GPS fetch)
        if (isLocating) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Se caută poziția…", style = MaterialTheme.typography.bodyLarge)
            }
        }

        // Error panel
        locationError?.let { err ->
            Spacer(Modifier.height(16.dp))
            ErrorNote(text = err)
        }

        // Geocoding spinner — shown while the Geocoder is resolving a typed address.
        if (isGeocoding) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Căutăm adresa…", style = MaterialTheme.typography.bodyLarge)
            }
        }

        // After geocoding a typed address successfully: a success banner.
        if (hasCoords && !isLocating && !isGeocoding && locationMethod == ReportViewModel.METHOD_ADDRESS) {
            // Only for a typed-address result; GPS and map results get the summary card below.
            Spacer(Modifier.height(16.dp))
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Text("Am găsit adresa pe hartă", style = MaterialTheme.typography.titleMedium)
                }
                // The geocoder's first address line is shown so the reporter can check the match;
                // it is omitted when the view model holds no label.
                reportViewModel.geocodedLabel?.let { label ->
                    Spacer(Modifier.height(6.dp))
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Verifică dacă e locul corect. Dacă nu, corectează adresa de mai jos sau alege locul pe hartă.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // After GPS/map set a location: a compact status summary.
        if (hasCoords && !isLocating && locationMethod != ReportViewModel.METHOD_ADDRESS) {
            // Covers DEVICE_GPS and MAP_MARKER; any method other than MAP_MARKER gets the
            // "position found" title.
            Spacer(Modifier.height(16.dp))
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        if (locationMethod == "MAP_MARKER") "Locul ales pe hartă"
                        else "Poziția a fost găsită",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // A label starting with "Precizie " loses that word and is lowercased, so the line
                // does not read "Precizie: Precizie …".
                val precisionLabel = Taxonomy.labelForConfidence(reportViewModel.locationConfidenceClass)
                    .removePrefix("Precizie ")
                    .lowercase()
                Text(
                    "Precizie: $precisionLabel",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Prompts after a typed address could not be placed:
        //  • street without a house number → ask for the number (or a map
        //    point);
        //  • otherwise the address itself wasn't found → warn and let them
        //    correct it. Continuing is allowed.
        if (pendingStreetNumber || unconfirmedPrompt) {
            // When the lookup failed but the note still names a street with no digits, the message
            // asks for the number instead of saying the address is wrong.
            val streetNumberNeeded = pendingStreetNumber ||
                looksLikeStreetWithoutNumber(noted)
            Spacer(Modifier.height(18.dp))
            Text(
                if (streetNumberNeeded) "Lipsește numărul străzii"
                else "Adresa nu a fost găsită",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                when {
                    // Order matters: the pending prompt is tested first, because in that case no
                    // lookup has run yet.
                    pendingStreetNumber ->
                        "Scrie și numărul casei. Dacă locul nu are număr, apasă din nou Continuă."
                    streetNumberNeeded ->
                        "Adresa nu a fost găsită fără număr. Scrie și " +
                            "numărul sau alege locul pe hartă. Poți și " +
                            "continua așa."
                    else ->
                        "Corectează adresa sau alege locul pe hartă. " +
                            "Poți și continua așa: specialiștii stabilesc " +
                            "locul după adresă."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // Optional address / place note
        Spacer(Modifier.height(24.dp))
        SectionLabel("Adresă sau reper (opțional)")
        // Edits go through updateLocationNote; changing the text also clears the street prompt,
        // since it is tied to the exact note that raised it.
        OutlinedTextField(
            value = reportViewModel.locationNote,
            onValueChange = { reportViewModel.updateLocationNote(it) },
            placeholder = { Text("Ex.: strada și numărul") },
            leadingIcon = { Icon(Icons.Filled.Place, contentDescription = null) },
            singleLine = false,
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Callers reach this only after fine location is granted: from the launcher's granted branch or
 * requestLocation's permission check.
 */
@SuppressLint("MissingPermission")
private fun fetchDeviceLocation(
    context: Context,
    onStart: () -> Unit,
    onResult: () -> Unit,
    onError: (String) -> Unit,
    model: ReportViewModel,
) {
    // Sets the locating flag and clears any old error before the asynchronous request starts.
    onStart()
    val client = LocationServices.getFusedLocationProviderClient(context)
    // A single high-accuracy fix rather than a subscription; the listeners below run later on the
    // main thread.
    client.getCurrentLocation(
        Priority.PRIORITY_HIGH_ACCURACY,
        CancellationTokenSource().token,
    )
        .addOnSuccessListener { loc ->
            onResult()
            // The fused provider may succeed with a null location when no fix is available, so a
            // null is reported as an error instead of being stored.
            if (loc != null) {
                // The accuracy radius is stored as-is and also mapped to a class, e.g. 12 m
                // becomes the high-precision class. A fix without an accuracy reads 0 m, so it
                // counts as unknown.
                val accuracy = loc.accuracy.takeIf { loc.hasAccuracy() }
                model.setLocation(
                    lat = loc.latitude,
                    lon = loc.longitude,
                    accuracy = accuracy?.toDouble(),
                    method = "DEVICE_GPS",
                    confidenceClass = confidenceClassFor(accuracy),
                    correctedManually = false,
                )
            } else {
                onError("Telefonul nu a putut găsi poziția. Ieși în aer liber și încearcă din nou, sau alege locul pe hartă.")
            }
        }
        .addOnFailureListener {
            // Clears the spinner before reporting, matching the success path.
            onResult()
            onError("Poziția nu a putut fi citită. Verifică dacă locația telefonului este pornită.")
        }
}

// Reads the position right away when fine location is already granted,
// otherwise asks for the permission first.
private fun requestLocation(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    onStart: () -> Unit,
    onResult: () -> Unit,
    onError: (String) -> Unit,
    model: ReportViewModel,
) {
    // When the permission is already held, no dialog is shown and the launcher callback is never
    // involved.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        fetchDeviceLocation(context, onStart, onResult, onError, model)
        return
    }
    // The answer arrives in the launcher callback in LocationStepScreen, which starts the fetch
    // only on a grant.
    launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
}

// Approximate centre of Slănic-Prahova, used for the area check of
// geocoder results.
private const val SLANIC_CENTER_LAT = 45.2347
/**
 * Together with the margins in inSlanicArea this gives latitudes 45.1747 to 45.2947 and longitudes
 * 25.8590 to 26.0190.
 */
private const val SLANIC_CENTER_LON = 25.9390

/**
 * Matches on the trimmed, lowercased text, so "Str. Unirii" is caught while "Str. Unirii 5" is
 * not.
 */
private fun looksLikeStreetWithoutNumber(text: String): Boolean {
    val normalized = text.trim().lowercase(Locale.ROOT)
    // Any digit anywhere counts as a house number, so "Aleea 2 Florilor" is not flagged.
    if (normalized.any { it.isDigit() }) return false
    val streetWords = listOf(
        "str.", "str ", "strada", "stradela", "aleea", "bd.", "bulevardul",
        "calea", "șoseaua", "soseaua", "intrarea", "fundătura", "fundatura",
    )
    // Matches a street word at the start or after a space, e.g. "lângă aleea parcului" contains "
    // aleea"; the "str " form needs the space so that words merely starting with "str" are not
    // matched.
    return streetWords.any { normalized.startsWith(it) || normalized.contains(" $it") }
}

/**
 * Geocodes a typed free-text address within Slănic-Prahova: the query is
 * suffixed with the town and county, and the first candidate that lies in
 * Slănic's area and names something more specific than the town is used.
 *
 * Uses the on-device system [Geocoder]. Returns null if no candidate
 * qualifies, if the device can't geocode, on error, or after 6 seconds.
 */
private suspend fun geocodeInSlanic(context: Context, query: String): GeoHit? {
    // Devices without a geocoder backend return null at once, and the caller treats that like a
    // miss.
    if (!Geocoder.isPresent()) return null
    // runInterruptible runs the blocking lookup on the IO pool and turns the timeout's
    // cancellation into a thread interrupt, so the wait stops after 6 s and the result is null.
    return withTimeoutOrNull(6_000L) {
        runInterruptible(Dispatchers.IO) {
            try {
                // A Romanian locale is used for both the query and the address text returned.
                val geocoder = Geocoder(context, Locale("ro", "RO"))
                // The town, county and country are appended so a bare street name is looked up in
                // Slănic rather than anywhere else.
                val q = "$query, Slănic, Prahova, România"
                // At most five candidates are asked for; a null or empty list ends in null through
                // the safe calls below.
                val results = geocoder.getFromLocationName(q, 5)
                // Candidates are taken in the geocoder's order and the first one passing both
                // checks wins; the label is its first address line.
                results
                    ?.firstOrNull { inSlanicArea(it) && isMoreSpecificThanTown(it) }
                    ?.let { GeoHit(it.latitude, it.longitude, it.getAddressLine(0)) }
            } catch (e: Throwable) {
                // Any failure, including the interrupt caused by the timeout, comes back as null,
                // which the caller handles as "not found".
                null
            }
        }
    }
}

/**
 * True when the geocoder result names an actual place (a street via
 * [Address.getThoroughfare], or a feature via [Address.getFeatureName]),
 * not merely the settlement, the county or a bare number. Results that
 * match nothing more specific than the town are rejected so the reporter
 * is asked to fix the address or place the pin.
 */
private fun isMoreSpecificThanTown(a: Address): Boolean {
    // A named street is enough, even when the feature name is only a number.
    if (!a.thoroughfare.isNullOrBlank()) return true
    // An absent feature name becomes an empty string and is rejected on the next line.
    val feature = a.featureName?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // A purely numeric feature such as "12", with no street, says nothing about where it is, so it
    // is rejected.
    if (feature.isEmpty() || feature.all { it.isDigit() }) return false
    // Null area fields are dropped; the rest are compared trimmed and lowercased, like the feature
    // name.
    val areas = listOfNotNull(a.locality, a.subLocality, a.subAdminArea, a.adminArea, a.countryName)
        .map { it.trim().lowercase(Locale.ROOT) }
    // Example: a feature "Slănic" or one equal to the locality or county name is rejected, while a
    // landmark name that differs from all of these is accepted.
    return feature !in areas &&
        !feature.startsWith("slănic") &&
        !feature.startsWith("slanic") &&
        !feature.startsWith("orăș") &&
        !feature.startsWith("judet") &&
        !feature.startsWith("județ")
}

/** True when [a] sits inside Slănic's bounding box (±0.06° lat, ±0.08° lon). */
private fun inSlanicArea(a: Address): Boolean =
    abs(a.latitude - SLANIC_CENTER_LAT) < 0.06 &&
        abs(a.longitude - SLANIC_CENTER_LON) < 0.08
