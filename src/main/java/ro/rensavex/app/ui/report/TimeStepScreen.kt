/*
 * Lets the observer say when they saw the phenomenon. A preset precision option is stored together
 * with the current instant. "APPROXIMATE_DATE" instead opens a date dialog and then a time dialog,
 * and the picked local time is stored as a UTC instant. Both the selection and the label shown are
 * read back from ReportViewModel.
 */
package ro.rensavex.app.ui.report

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.ui.components.InfoNote
import ro.rensavex.app.ui.components.OptionList
import ro.rensavex.app.ui.components.SecondaryButton

@Composable
fun TimeStepScreen(
    reportViewModel: ReportViewModel,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val context = LocalContext.current
    val isApprox = reportViewModel.observedTimePrecision == "APPROXIMATE_DATE"
    val label = if (isApprox) reportViewModel.observedTimeLabel() else null

    // Continue is enabled once any precision is chosen. For an approximate date it also needs the
    // label.
    ReportStepScaffold(
        title = "Când ai observat?",
        step = 4,
        onBack = onBack,
        onNext = onNext,
        buttonEnabled = reportViewModel.observedTimePrecision != null &&
            (!isApprox || label != null),
    ) {
        OptionList(
            options = Taxonomy.OBSERVED_TIME_PRECISION_OPTIONS.map { it.code to it.label },
            selected = reportViewModel.observedTimePrecision,
            onSelect = { code ->
                if (code == "APPROXIMATE_DATE") {
                    // Choosing the approximate option stores nothing by itself. The precision
                    // changes only when the time dialog completes, so cancelling keeps the
                    // previous choice.
                    openPickers(isApprox, context, reportViewModel)
                } else {
                    // Each non-approximate option stores the current instant, so only the
                    // precision code tells them apart.
                    reportViewModel.setObservedTime(code, ReportViewModel.nowIso())
                }
            },
        )
        if (isApprox && label != null) {
            Spacer(Modifier.height(16.dp))
            InfoNote("Ai ales: $label", icon = Icons.Filled.Event)
            Spacer(Modifier.height(10.dp))
            // Reopens the dialogs starting from the stored instant, because isApprox is true here.
            SecondaryButton("Schimbă data și ora", { openPickers(isApprox, context, reportViewModel) }, icon = Icons.Filled.Event)
        }
    }
}

/** Chain a date picker then a time picker; on completion store the precision code + ISO-8601 instant. */
private fun openPickers(approx: Boolean, context: Context, model: ReportViewModel) {
    val cal = Calendar.getInstance()
    // An unparseable stored value leaves the dialogs at the current time.
    if (approx) runCatching { cal.timeInMillis = Instant.parse(model.observedAtIso).toEpochMilli() }
    // The time dialog opens from the date callback, so the date is known when the instant is
    // built. The true flag selects 24-hour mode.
    DatePickerDialog(context, { _: DatePicker, y: Int, m: Int, d: Int ->
        TimePickerDialog(context, { _: TimePicker, h: Int, min: Int ->
            val local = LocalDateTime.of(y, m + 1, d, h, min)
            // DatePicker months are zero-based, hence m + 1. Local 14:30 on a device at UTC+3
            // becomes 11:30:00Z.
            val iso = DateTimeFormatter.ISO_INSTANT.format(local.atZone(ZoneId.systemDefault()).toInstant())
            model.setObservedTime("APPROXIMATE_DATE", iso)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
        // The calendar blocks any date after today.
        datePicker.maxDate = System.currentTimeMillis()
    }.show()
}
