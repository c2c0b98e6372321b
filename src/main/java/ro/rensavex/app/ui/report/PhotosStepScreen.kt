/*
 * Renders the photo step of the report flow. On this step the user opens the camera, reviews the
 * added photos as square thumbnails and can remove any of them. The photo list comes from
 * ReportViewModel.photoPaths. Whether that list is empty picks both the action buttons and whether
 * the thumbnail grid appears. Opening the camera and moving on are left to the onOpenCamera and
 * onNext callbacks, while deleting a photo goes straight to reportViewModel.removePhoto.
 */
package ro.rensavex.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.QuietButton
import ro.rensavex.app.ui.components.SecondaryButton

@Composable
fun PhotosStepScreen(
    reportViewModel: ReportViewModel,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onOpenCamera: () -> Unit,
) {
    // Computed once per composition and read by both the button slot and the body, so the buttons
    // and the grid always agree on whether photos exist.
    val hasPhotos = reportViewModel.photoPaths.isNotEmpty()
    // The extra lambda fills the scaffold's button area and the trailing lambda fills its body;
    // the remaining arguments are passed by position.
    ReportStepScaffold(
        "Fă o fotografie",
        3,
        onBack,
        null,
        "Fotografiile ne ajută să înțelegem mai bine ce se întâmplă în zonă. Cel mai util: o poză de departe și una de aproape.",
        extra = {
            if (hasPhotos) {
                // With at least one photo, continuing becomes the main action and taking another
                // photo becomes secondary.
                PrimaryButton("Continuă", onClick = onNext)
                SecondaryButton("Mai fă o fotografie", onClick = onOpenCamera, icon = Icons.Filled.PhotoCamera)
            } else {
                // With no photos, the camera is the main action. onNext is still reachable through
                // the quiet button, so photos are optional for moving on.
                PrimaryButton("Deschide camera", onClick = onOpenCamera, icon = Icons.Filled.PhotoCamera)
                QuietButton("Continuă fără fotografii", onClick = onNext)
            }
        },
    ) {
        // The privacy note is shown whether or not photos exist.
        InfoNote("Fotografiază locul, nu oamenii. Evită să prinzi persoane în poză.", icon = Icons.Filled.NoPhotography)

        if (hasPhotos) {
            Spacer(Modifier.height(18.dp))
            // The count follows photoPaths.size, so it drops as soon as a removal shrinks the
            // list.
            Text(
                "Fotografii adăugate: ${reportViewModel.photoPaths.size}",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
            Spacer(Modifier.height(10.dp))
            // Paths are split into groups of three, each drawn as a Row. For example, 7 paths give
            // rows of 3, 3 and 1, and the last row gets 2 padding spacers.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails laid out in rows of three
                reportViewModel.photoPaths.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each thumbnail takes weight 1 of the row and aspectRatio 1, giving a
                        // square a third of the row wide minus spacing.
                        row.forEach { path ->
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                            ) {
                                // Coil loads the image from the stored file path. Crop scaling
                                // fills the square without distortion, cutting off overflow.
                                AsyncImage(
                                    model = File(path),
                                    contentDescription = "Fotografie adăugată",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                                // The delete button sits over the top-end corner of the thumbnail
                                // and passes this thumbnail's path to removePhoto.
                                IconButton(
                                    onClick = { reportViewModel.removePhoto(path) },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(30.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.55f)),
                                ) { Icon(Icons.Filled.Close, "Șterge fotografia", tint = Color.White) }
                            }
                        }
                        // Pad an incomplete last row so thumbnails keep the same width
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
