/*
 * Builds the home tab as one lazy list: a single header item holds the greeting, an optional
 * question banner, the new-report button, an optional unfinished-draft card and the "Raportările
 * mele" title, and the report rows from myReportsItems follow it. Reports, questions, sending
 * state and answer errors come from MyReportsViewModel flows read as Compose state, so any new
 * value recomposes both header and rows. The view model is refreshed on every ON_RESUME. On first
 * composition the screen may request the notification permission, and navigation and draft actions
 * go back to the caller through its callbacks.
 */
package ro.rensavex.app.ui.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.Pair
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.data.notify.QuestionNotifier
import ro.rensavex.app.ui.components.BrandMark
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SectionCard
import ro.rensavex.app.ui.myreports.MyReportsViewModel
import ro.rensavex.app.ui.myreports.myReportsItems
import ro.rensavex.app.ui.theme.Deep
import ro.rensavex.app.ui.theme.Warm

/** Ecranul Acasă: banner cu întrebările specialiștilor și, sub buton, lista rapoartelor proprii (inclusiv întrebările primite). */
@Composable
fun HomeDashboardTab(
    onStartReportFlow: () -> Unit,
    onOpenReport: (ObservationDraftEntity) -> Unit = {},
    pendingDraft: Pair<String, String>? = null,
    onContinueDraft: () -> Unit = {},
    onDiscardDraft: () -> Unit = {},
    vm: MyReportsViewModel = viewModel(),
) {
    // Each of these four reads subscribes the composable to a view model flow, so a change in
    // reports, questions, sending or answerError recomposes this function and the rows built from
    // these values.
    val reports by vm.reports.collectAsState()
    val questions by vm.questions.collectAsState()
    val sending by vm.sending.collectAsState()
    val answerError by vm.answerError.collectAsState()
    val cs = MaterialTheme.colorScheme
    // Reîncarcă lista la fiecare revenire în prim-plan.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    // Cere permisiunea de notificări la prima afișare, dacă QuestionNotifier consideră că trebuie cerută.
    val context = LocalContext.current
    // The callback is empty, so granting or denying the permission has no effect here; whether it
    // was already asked is tracked only through QuestionNotifier.markPermissionAsked.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* rezultat ignorat */ }
    // The Unit key runs this block once each time the tab enters composition, not on every
    // recomposition; if the tab leaves and comes back, it runs again, and shouldAskPermission is
    // the only guard against asking twice.
    LaunchedEffect(Unit) {
        if (QuestionNotifier.shouldAskPermission(context)) {
            // The flag is set before the system dialog opens, so the request counts as made even
            // if the user dismisses the dialog or the activity is recreated before a result
            // arrives.
            QuestionNotifier.markPermissionAsked(context)
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The whole header is one item with a fixed key, so it keeps its identity while report rows
    // are added or removed; the 10dp spacing applies between the header and the first row and
    // between rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        contentPadding = PaddingValues(top = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Antetul Acasă: salut, banner întrebări, CTA nou raport, avertisment ciornă, titlu „Raportările mele”.
        item(key = "home-header") {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    BrandMark(size = 32)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Observator Slănic",
                        style = MaterialTheme.typography.titleLarge,
                        color = cs.tertiary,
                    )
                }

                Spacer(Modifier.height(22.dp))

                Text(
                    "Bine ai venit",
                    style = MaterialTheme.typography.headlineSmall,
                    color = cs.tertiary,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Ai văzut ceva neobișnuit? Spune-ne ce ai observat în câțiva pași. Fiecare semnalare contează.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = cs.onSurfaceVariant,
                )

                // Banner discret: specialiștii au întrebări la rapoartele proprii.
                if (questions.isNotEmpty()) {
                    // The spacer sits inside the same condition as the banner, so with no
                    // questions no extra gap is left above the button.
                    Spacer(Modifier.height(14.dp))
                    // The banner gets only the number of questions; for example, three pending
                    // questions give count = 3 and the plural text.
                    QuestionBanner(count = questions.size)
                }

                Spacer(Modifier.height(16.dp))
                PrimaryButton(
                    "Raportează o observație",
                    onClick = onStartReportFlow,
                    icon = Icons.Filled.Add,
                )

                // Avertisment cu un raport neterminat — între CTA și istoric, discret.
                if (pendingDraft != null) {
                    // This state lives inside the pendingDraft branch, so when the draft becomes
                    // null it leaves composition, and a later draft starts with the dialog closed.
                    var showConfirm by remember { mutableStateOf(false) }
                    Spacer(Modifier.height(26.dp))
                    Text(
                        "Rapoarte neterminate",
                        style = MaterialTheme.typography.titleLarge,
                        color = cs.tertiary,
                    )
                    Spacer(Modifier.height(10.dp))
                    SectionCard {
                        // The first component of the pair is always shown; the second is shown
                        // only when it is not blank, so an empty or whitespace-only value adds no
                        // line.
                        Text(pendingDraft.first, style = MaterialTheme.typography.titleMedium)
                        if (pendingDraft.second.isNotBlank())
                            Text(pendingDraft.second, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant)
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton("Continuă raportul", onClick = onContinueDraft, icon = Icons.Filled.Edit)
                        TextButton(
                            onClick = { showConfirm = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Renunță la el") }
                    }
                    // The dialog is outside SectionCard but still inside the draft branch, so it
                    // vanishes as soon as pendingDraft turns null.
                    if (showConfirm) {
                        // Only the confirm button calls onDiscardDraft, and it closes the dialog
                        // first; the "Nu" button and a tap outside only close it.
                        AlertDialog(
                            onDismissRequest = { showConfirm = false },
                            confirmButton = { TextButton(onClick = { showConfirm = false; onDiscardDraft() }) { Text("Da, renunț") } },
                            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Nu") } },
                            title = { Text("Renunți la raportul în lucru?") },
                            text = { Text("Vei pierde datele introduse la acest raport.") },
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    "Raportările mele",
                    style = MaterialTheme.typography.titleLarge,
                    color = cs.tertiary,
                )
            }
        }
        // The rows get the same questions, sending and answerError state as the header, and
        // vm::answer as the answer callback, so a reply given in a row goes straight to the view
        // model.
        myReportsItems(reports, onOpenReport, questions, sending, answerError, vm::answer)
    }
}

/** Banner cu numărul de întrebări noi; trimite utilizatorul la „Raportările mele”, mai jos. */
@Composable
private fun QuestionBanner(count: Int) {
    // Order matters: clip comes before background so the fill has rounded corners, and padding
    // comes after background so the padding is inside the colored area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Deep)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // A 34dp circle in Warm holds an 18dp icon tinted Deep, the banner's own background color,
        // so the icon reads as cut out of the circle.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Warm),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null, so accessibility services read only the banner
            // text.
            Icon(Icons.Filled.QuestionAnswer, null, Modifier.size(18.dp), tint = Deep)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            // Any count above 1 picks the plural text with the number, for example count = 2 gives
            // "Specialiștii au 2 întrebări pentru tine"; any other count, including 1, picks the
            // singular text, and the caller shows the banner only for a non-empty list.
            Text(
                if (count > 1) "Specialiștii au $count întrebări pentru tine" else "Specialiștii au o întrebare pentru tine",
                style = MaterialTheme.typography.titleSmall,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
            // The secondary line uses white at 85% alpha to stay below the bold title in emphasis.
            Text(
                "Răspunde mai jos, la „Raportările mele”.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}
