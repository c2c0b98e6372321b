/*
 * Wraps a report step in AppScreen and turns a step number into a "Pasul N din 8" label. The close
 * action comes from LocalCloseReport. The bottom bar shows the primary button only when onNext is
 * given, with any extra content below it.
 */
package ro.rensavex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.LocalCloseReport
import ro.rensavex.app.ui.components.PrimaryButton

/** Shared layout for a report step: title, optional subtitle, content, and a bottom bar with the primary button. */
@Composable
fun ReportStepScaffold(
    title: String,
    step: Int?,
    onBack: (() -> Unit)?,
    onNext: (() -> Unit)?,
    subtitle: String? = null,
    buttonLabel: String? = "Continuă",
    buttonEnabled: Boolean = true,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null step gives no step label. Reading onClose here gives every step the same close
    // handler without passing it in.
    AppScreen(
        title = title,
        stepLabel = step?.let { "Pasul $it din 8" },
        onBack = onBack,
        description = subtitle,
        onClose = LocalCloseReport.current,
        bottomBar = {
            if (onNext != null) {
                // A null buttonLabel still shows "Continuă"; only a null onNext hides the button.
                PrimaryButton(
                    text = buttonLabel ?: "Continuă",
                    onClick = onNext,
                    enabled = buttonEnabled,
                )
            }
            extra?.invoke(this)
        },
        content = content,
    )
}
