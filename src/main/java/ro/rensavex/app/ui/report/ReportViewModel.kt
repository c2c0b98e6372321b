package ro.rensavex.app.ui.report

import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Reads a photo's EXIF capture time (or, failing that, the file's last-modified time) and returns it
 * as an ISO-8601 UTC-instant string (`yyyy-MM-dd'T'HH:mm:ss'Z'`), or null if neither is available.
 */
fun photoCapturedAtIso(path: String): String? = try {
    val exif = ExifInterface(path)
    // Prefers the original capture time and falls back to the general EXIF date.
    val millis = exif.dateTimeOriginal ?: exif.dateTime
    val instant: Instant? = when {
        // A non-positive value counts as missing, so the file's last-modified time is used
        // instead.
        millis != null && millis > 0 -> Instant.ofEpochMilli(millis)
        else -> File(path).takeIf { it.exists() }?.lastModified()
            ?.takeIf { it > 0L }?.let(Instant::ofEpochMilli)
    }
    // Truncating to whole seconds drops the fractional part from the string.
    instant?.truncatedTo(ChronoUnit.SECONDS)?.toString()
} catch (_: Exception) {
    // Any read failure yields null instead of throwing.
    null
}

sealed interface SubmitUiState {
    data object Idle : SubmitUiState
    data object Submitting : SubmitUiState
    data object Submitted : SubmitUiState
}
