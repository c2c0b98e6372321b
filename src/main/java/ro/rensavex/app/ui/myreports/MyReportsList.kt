/*
 * Builds the "my reports" section of a lazy list, with one card per sent report. myReportsItems
 * moves reports that have an open question to the top, then emits one keyed item per report, each
 * drawn by MyReportCard. The card looks up the open question by the report's serverObservationId,
 * tints its StatusPill from that lookup and adds a QuestionBox. Submission state comes down as
 * sendingQuestionId and answerError, and answers go back up through onAnswer tagged with the
 * question id, while the typed draft stays in QuestionBox's own saved state.
 */
package ro.rensavex.app.ui.myreports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ro.rensavex.app.data.SyncState
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.data.remote.dto.OpenQuestionDto
import ro.rensavex.app.ui.components.IconTile
import ro.rensavex.app.ui.components.SectionCard
import ro.rensavex.app.ui.components.siteTypeIcon
import ro.rensavex.app.ui.theme.Deep
import ro.rensavex.app.ui.theme.Ink
import ro.rensavex.app.ui.theme.Warm

/**
 * The user's own sent reports — one card each, self-framed, embedded directly
 * in the scrolling content of the host list. `onReportAgain` is null to hide
 * the "report again" action.
 *
 * When a question is open on one of these reports, an inline answer box
 * opens up on that same card — see [QuestionBox].
 */
fun LazyListScope.myReportsItems(
    reports: List<ObservationDraftEntity>,
    onReportAgain: ((ObservationDraftEntity) -> Unit)? = null,
    questions: Map<String, OpenQuestionDto> = emptyMap(),
    sendingQuestionId: String? = null,
    answerError: String? = null,
    onAnswer: (questionId: String, text: String) -> Unit = { _, _ -> },
) {
    // An empty list yields one placeholder item under a fixed key and returns early, so no sorting
    // or card rendering happens.
    if (reports.isEmpty()) {
        item(key = "no-reports") {
            SectionCard { Text("Nu ai trimis încă un raport.") }
        }
        return
    }
    // sortedWith is a stable sort, so only the question flag reorders cards and each group keeps
    // its incoming order; for example [A, B with question, C] becomes [B, A, C].
    val sorted =
        reports.sortedWith(
            // A card with a question still waiting on an answer floats to the top.
            compareByDescending<ObservationDraftEntity> { report ->
                val serverId = report.serverObservationId
                // A report with no server id can never match a question, so it always stays in the
                // lower group.
                serverId != null && questions.containsKey(serverId)
            },
        )
    // Compose lazy lists reject duplicate keys, so clientSubmissionId must be unique across the
    // reports passed in.
    items(sorted, key = { it.clientSubmissionId }) { report ->
        MyReportCard(report, onReportAgain, questions, sendingQuestionId, answerError, onAnswer)
    }
}

/**
 * Lays out one report as an icon and titles row, then the status pill, then optionally the answer
 * box, a short description and the report-again button, in that fixed order.
 */
@Composable
private fun MyReportCard(
    report: ObservationDraftEntity,
    onReportAgain: ((ObservationDraftEntity) -> Unit)?,
    questions: Map<String, OpenQuestionDto>,
    sendingQuestionId: String?,
    answerError: String?,
    onAnswer: (questionId: String, text: String) -> Unit,
) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and both labels are all resolved from the report's codes through
            // siteTypeIcon and Taxonomy, so the card holds no text of its own here.
            IconTile(siteTypeIcon(report.siteTypeCode))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    Taxonomy.labelForManifestation(report.siteTypeCode, report.observedManifestationCode),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    Taxonomy.labelForSiteType(report.siteTypeCode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // This uses the same serverObservationId lookup as the sort, so the cards that float to
        // the top are exactly those that show a question box.
        val openQuestion: OpenQuestionDto? = report.serverObservationId?.let { questions[it] }
        StatusPill(report, hasQuestion = openQuestion != null)
        if (openQuestion != null) {
            Spacer(Modifier.height(10.dp))
            // Only the card whose question id equals sendingQuestionId shows the sending state,
            // while answerError is passed unchanged to every open box.
            QuestionBox(
                question = openQuestion,
                isSubmitting = sendingQuestionId == openQuestion.question_id,
                error = answerError,
                onSubmit = { text -> onAnswer(openQuestion.question_id, text) },
            )
        }
        // A null or blank description adds neither text nor spacer, and a long one is cut to two
        // lines.
        report.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
        }
        // The action needs both a callback and a serverSiteId, so a report not yet linked to a
        // site never offers it.
        if (onReportAgain != null && report.serverSiteId != null) {
            Spacer(Modifier.height(6.dp))
            TextButton(onClick = { onReportAgain(report) }) { Text("Raportează din nou") }
        }
    }
}

/**
 * An inline, on-card answer prompt: a warm icon tile and the question over
 * the deep-blue surface, followed by the answer field and a send button.
 */
@Composable
private fun QuestionBox(
    question: OpenQuestionDto,
    isSubmitting: Boolean,
    error: String?,
    onSubmit: (String) -> Unit,
) {
    // Keying the saved state by question id resets the draft to empty when a different question
    // arrives, and keeps it across recreation for the same question; nothing here clears it after
    // sending.
    var text by rememberSaveable(question.question_id) { mutableStateOf("") }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Deep)
                .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(32.dp).clip(CircleShape).background(Warm),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.QuestionAnswer,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Deep,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                "Specialiștii au o întrebare",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(question.question_text, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(12.dp))
        // An edit that would take the text past 2,000 characters is dropped whole, so pasting into
        // 1,990 characters a string that would make 2,001 leaves the text unchanged.
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= 2_000) text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Scrie răspunsul aici…") },
            minLines = 2,
            shape = RoundedCornerShape(10.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Ink,
                    unfocusedTextColor = Ink,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    cursorColor = Deep,
                    focusedBorderColor = Warm,
                    unfocusedBorderColor = Color.Transparent,
                ),
        )
        // The error line is shown whenever a message is given, independent of isSubmitting.
        if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(error, color = Warm, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        // The raw text is sent untrimmed, and the button stays disabled for blank input and while
        // this question's answer is in flight, which blocks a second send.
        Button(
            onClick = { onSubmit(text) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = text.isNotBlank() && !isSubmitting,
            shape = RoundedCornerShape(12.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Warm,
                    contentColor = Deep,
                    disabledContainerColor = Color.White.copy(alpha = 0.18f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f),
                ),
        ) {
            // The label follows isSubmitting, so it reads as sending only on the card whose
            // question is in flight.
            Text(if (isSubmitting) "Se trimite…" else "Trimite răspunsul", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * Draws the report's status label as a rounded pill whose colours come from the question flag
 * first, then from syncState.
 */
@Composable
private fun StatusPill(
    report: ObservationDraftEntity,
    hasQuestion: Boolean = false,
) {
    // A waiting question overrides the colours the sync state would otherwise show.
    val colors = MaterialTheme.colorScheme
    // The when yields a background and text colour pair, destructured so both always come from the
    // same branch.
    val (bg, fg) =
        when {
            hasQuestion -> Warm to Deep
            else ->
                when (report.syncState) {
                    SyncState.SYNC_ERROR -> colors.errorContainer to colors.onErrorContainer
                    SyncState.UPLOADING -> colors.primaryContainer to colors.onPrimaryContainer
                    // RECEIVED and PROCESSED share the strongest primary colours, while any other
                    // state not listed falls back to secondary container colours.
                    SyncState.RECEIVED, SyncState.PROCESSED -> colors.primary to colors.onPrimary
                    else -> colors.secondaryContainer to colors.onSecondaryContainer
                }
        }
    // Only the colours react to hasQuestion, and the text always comes from displayStatusLabel on
    // the report.
    Text(
        report.displayStatusLabel(),
        modifier =
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        color = fg,
        style = MaterialTheme.typography.labelLarge,
    )
}
