package ro.rensavex.app.ui.report

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ro.rensavex.app.data.ManifestationChoice
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.Taxonomy
import ro.rensavex.app.data.local.entity.ObservationDraftEntity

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



/** Accumulates the observer's answers for one submission. */
class ReportViewModel(application: Application) : AndroidViewModel(application) {

    private val observationRepository = ServiceLocator.observationRepository(application)

    /** SharedPreferences used to persist the in-progress draft across app restarts. */
    private val draftPrefs = application.getSharedPreferences(DRAFT_PREFS, Application.MODE_PRIVATE)
    private val gson = Gson()

    var siteTypeCode: String? by mutableStateOf(null)
        private set
    var manifestationCode: String? by mutableStateOf(null)
        private set
    var manifestationChoiceCode: String? by mutableStateOf(null)
        private set

    var latitude: Double? by mutableStateOf(null)
        private set
    var longitude: Double? by mutableStateOf(null)
        private set
    var accuracyM: Double? by mutableStateOf(null)
        private set
    var locationConfidenceClass: String? by mutableStateOf(null)
        private set
    var locationMethod: String? by mutableStateOf(null)
        private set
    var locationCorrectedManually: Boolean by mutableStateOf(false)
        private set
    var locationNote: String by mutableStateOf("")
        private set
    /** Human-readable name of the geocoded address, shown back to the observer to confirm the search. */
    var geocodedLabel: String? by mutableStateOf(null)
        private set
    /** True when the address search found nothing and only the observer's locality note identifies the place. */
    val locationUnconfirmed: Boolean
        get() = locationMethod == METHOD_ADDRESS &&
            locationConfidenceClass == CONFIDENCE_UNKNOWN &&
            latitude == null && locationNote.isNotBlank()

    var observedTimePrecision: String? by mutableStateOf(null)
        private set
    /**
     * The default is the moment the view model is created; reset() refreshes it for each new
     * report.
     */
    var observedAtIso: String by mutableStateOf(nowIso())
        private set

    var evolutionPerceived: String? by mutableStateOf(null)
        private set
    var severityPerceived: String? by mutableStateOf(null)
        private set
    var description: String by mutableStateOf("")
        private set
    var photoPaths: List<String> by mutableStateOf(emptyList())
        private set

    /** When set, this report continues an existing site instead of starting a new one. */
    var followUpSiteId: String? by mutableStateOf(null)
        private set
    private var followUpPhenomenonId: String? = null
    private var followUpSiteTypeCode: String? = null
    /** Human-readable label for the report this one follows up, shown in the follow-up banner. */
    var followUpLabel: String? by mutableStateOf(null)
        private set

    private val _submitState = MutableStateFlow<SubmitUiState>(SubmitUiState.Idle)
    val submitState: StateFlow<SubmitUiState> = _submitState.asStateFlow()

    fun setSiteType(code: String) {
        // Tapping the current category again must not reset the answers that depend on it.
        if (siteTypeCode == code) return
        siteTypeCode = code
        // A new category invalidates any choice made under the previous one; the dependent questions reset.
        manifestationCode = null
        manifestationChoiceCode = null
        // A follow-up pins both the site and the category; choosing another category drops the follow-up.
        if (followUpSiteId != null && code != followUpSiteTypeCode) clearFollowUp()
        persist()
    }

    fun selectManifestationChoice(choice: ManifestationChoice) {
        // Re-selecting the current choice is a no-op, so a sub-answer already given is not wiped.
        if (manifestationChoiceCode == choice.code) return
        manifestationChoiceCode = choice.code
        // A choice with a sub-question leaves manifestationCode null until setManifestation, which
        // keeps the report from being ready to submit.
        manifestationCode = if (choice.hasSubQuestion) null else choice.code
        persist()
    }

    fun setManifestation(code: String) {
        manifestationCode = code
        persist()
    }

    fun setLocation(
        lat: Double,
        lon: Double,
        accuracy: Double?,
        method: String,
        confidenceClass: String,
        correctedManually: Boolean,
    ) {
        latitude = lat
        longitude = lon
        accuracyM = accuracy
        locationMethod = method
        locationConfidenceClass = confidenceClass
        locationCorrectedManually = correctedManually
        // The label only describes an address result; a GPS or map fix must not show an old
        // address.
        if (method != METHOD_ADDRESS) geocodedLabel = null
        persist()
    }

    /** The note text the current address search result was computed from, so a later edit can clear a stale geocode. */
    private var lastGeocodedNote: String? = null

    /**
     * The address note is free text the observer may edit any time. If they change it after a successful
     * "caută o adresă", the coordinates/label on screen no longer correspond to what will be sent — so we drop
     * them and force a fresh search rather than silently reviewing an old location.
     */
    fun updateLocationNote(text: String) {
        if (text.length > MAX_LOCATION_NOTE_LENGTH) return
        locationNote = text
        // A note over the limit is rejected whole rather than truncated, so a 501-character paste
        // leaves the previous text in place.
        if (locationMethod == METHOD_ADDRESS && text != lastGeocodedNote) {
            latitude = null
            longitude = null
            locationMethod = null
            locationConfidenceClass = null
            geocodedLabel = null
        }
        persist()
    }

    /**
     * Called from the "caută o adresă" flow. A result becomes a "reduced" precision fix; no result marks the
     * locality as unconfirmed — see [locationUnconfirmed], which lets the report be submitted with a note instead
     * of coordinates.
     */
    fun setLocationFromAddress(lat: Double?, lon: Double?, found: Boolean, label: String? = null) {
        if (found && lat != null && lon != null) {
            // setLocation keeps geocodedLabel for the address method, and the label is set
            // afterwards. The persist() below then saves the label together with the fix.
            setLocation(lat, lon, accuracy = null, METHOD_ADDRESS, "PRECIZIE_REDUSA", correctedManually = false)
            geocodedLabel = label
        } else {
            geocodedLabel = null
            latitude = null
            longitude = null
            accuracyM = null
            locationMethod = METHOD_ADDRESS
            locationConfidenceClass = CONFIDENCE_UNKNOWN
            locationCorrectedManually = false
        }
        // This is recorded in both branches, so a not-found result also survives until the note
        // text actually changes.
        lastGeocodedNote = locationNote
        persist()
    }

    fun setObservedTime(precision: String, whenIso: String) {
        observedTimePrecision = precision
        observedAtIso = whenIso
        persist()
    }

    /**
     * The chosen observation time as shown to the observer: the option's label ("Acum", "Astăzi",
     * "Nu știu exact"), or for another date the picked local date and time, e.g. "12 mai 2026, 14:30".
     */
    fun observedTimeLabel(): String = when (observedTimePrecision) {
        null -> "—"
        "APPROXIMATE_DATE" -> runCatching {
            Instant.parse(observedAtIso).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale("ro", "RO")))
        }.getOrDefault(observedAtIso)
        else -> Taxonomy.OBSERVED_TIME_PRECISION_OPTIONS.firstOrNull { it.code == observedTimePrecision }?.label
            ?: "Nu știu exact"
    }

    fun setEvolution(code: String) {
        evolutionPerceived = code
        persist()
    }

    fun setSeverity(code: String) {
        severityPerceived = code
        persist()
    }

    fun updateDescription(text: String) {
        description = text
        persist()
    }

    fun addPhoto(localPath: String) {
        // A new list is assigned rather than mutated, so Compose observes the change. The same
        // path can be added twice.
        photoPaths = photoPaths + localPath
        persist()
    }

    fun removePhoto(localPath: String) {
        // List minus an element removes only its first occurrence, so a duplicated path needs one
        // removal per copy.
        photoPaths = photoPaths - localPath
        persist()
    }

    fun isReadyToSubmit(): Boolean {
        return siteTypeCode != null &&
            manifestationCode != null &&
            // A locality is required — GPS coordinates OR an address/city note the observer confirmed.
            // Photos are not required.
            (latitude != null && longitude != null || locationUnconfirmed) &&
            locationConfidenceClass != null &&
            locationMethod != null &&
            observedTimePrecision != null &&
            evolutionPerceived != null &&
            severityPerceived != null
    }

    /** Creates the local draft, queues it for submission and attaches the photos. */
    fun submit(onDone: () -> Unit) {
        // The non-null assertions in the call below rely on this check.
        if (!isReadyToSubmit()) return
        // Once this is no longer Idle, persist() writes nothing, so edits made during submission
        // do not rewrite the saved draft.
        _submitState.value = SubmitUiState.Submitting
        viewModelScope.launch {
            // Null coordinates only pass the ready check for an unconfirmed locality, where the
            // trimmed note identifies the place. The phenomenon id is sent only together with a
            // site id.
            val draftId = observationRepository.createDraftAndEnqueue(
                existingSiteId = followUpSiteId,
                existingPhenomenonId = followUpPhenomenonId.takeIf { followUpSiteId != null },
                siteTypeCode = siteTypeCode!!,
                observedAtIso = observedAtIso,
                observedTimePrecision = observedTimePrecision!!,
                deviceCreatedAtIso = nowIso(),
                latitude = latitude ?: 0.0,
                longitude = longitude ?: 0.0,
                accuracyM = accuracyM,
                locationConfidenceClass = locationConfidenceClass!!,
                locationMethod = locationMethod!!,
                locationCorrectedManually = locationCorrectedManually,
                observedManifestationCode = manifestationCode!!,
                evolutionPerceived = evolutionPerceived!!,
                severityPerceived = severityPerceived!!,
                description = description.ifBlank { null },
                locationNote = locationNote.trim().takeIf { it.isNotBlank() },
            )
            // Photos can only be attached after the draft exists, because they need its id; they
            // are added one at a time in list order.
            photoPaths.forEach { localPath ->
                observationRepository.addEvidence(draftId, localPath, capturedAtExifIso = photoCapturedAtIso(localPath))
            }
            // Report accepted and queued — the saved-draft copy is no longer needed.
            clearSavedDraft()
            // The state stays Submitted, and persist() stays inert until reset() returns it to
            // Idle.
            _submitState.value = SubmitUiState.Submitted
            onDone()
        }
    }

    /** Start a brand-new report: wipe any in-progress and saved-draft answers first. */
    fun startNewReport() {
        reset()
        clearSavedDraft()
    }

    /**
     * Pre-fill the draft as a follow-up to [previous], so the observer answers "what happened since?"
     * instead of describing the location from scratch.
     */
    fun startFollowUp(previous: ObservationDraftEntity) {
        // reset() must run first: it restores Idle, without which the persist() at the end would
        // be skipped.
        reset()
        // A follow-up replaces any saved draft.
        clearSavedDraft()
        // The server-assigned id takes precedence; the local existing id is the fallback when the
        // earlier report has not synced yet.
        followUpSiteId = previous.serverSiteId ?: previous.existingSiteId
        followUpPhenomenonId = previous.serverPhenomenonId ?: previous.existingPhenomenonId
        followUpSiteTypeCode = previous.siteTypeCode
        // If formatting fails, the banner shows the manifestation label without a date.
        val createdDate = runCatching {
            Instant.ofEpochMilli(previous.createdAtMillis)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        }.getOrNull()
        followUpLabel = Taxonomy.labelForManifestation(previous.siteTypeCode, previous.observedManifestationCode) +
            (createdDate?.let { " · $it" } ?: "")
        siteTypeCode = previous.siteTypeCode
        // Pre-fill coordinates only when the earlier report had a real location; an unconfirmed text-only
        // locality keeps just its note.
        if (previous.locationMethod != METHOD_ADDRESS ||
            previous.locationConfidenceClass != CONFIDENCE_UNKNOWN
        ) {
            latitude = previous.latitude
            longitude = previous.longitude
            accuracyM = previous.accuracyM
        }
        locationMethod = previous.locationMethod
        locationConfidenceClass = previous.locationConfidenceClass
        locationCorrectedManually = previous.locationCorrectedManually
        locationNote = previous.locationNote.orEmpty()
        // Treating the carried-over note as already searched keeps the pre-filled address location
        // until the observer changes the text.
        lastGeocodedNote = locationNote.takeIf { previous.locationMethod == METHOD_ADDRESS }
        persist()
    }

    /** Forget the follow-up context. */
    private fun clearFollowUp() {
        followUpSiteId = null
        followUpPhenomenonId = null
        followUpSiteTypeCode = null
        followUpLabel = null
    }

    // --- Locally-persisted draft ----------------------------------------------------------------------------
    // The draft is saved to SharedPreferences on every answer change, so partially filled data — including
    // evidence photos (persisted as file paths, re-verified on restore) — survives an app restart.
    // It is cleared once a submission has been queued.

    /** True once anything meaningful has been entered (so a pristine report isn't saved). */
    private fun hasAnswers(): Boolean = siteTypeCode != null || followUpSiteId != null || latitude != null ||
        photoPaths.isNotEmpty() || description.isNotBlank() || locationNote.isNotBlank()

    private fun persist() {
        // Only saved while idle: once a submission has started, the saved copy is left untouched.
        if (_submitState.value != SubmitUiState.Idle) return
        // A report with no answers removes any stored copy instead of saving an empty one.
        if (!hasAnswers()) { clearSavedDraft(); return }
        val snapshot = ReportDraftSnapshot(
            savedAtIso = nowIso(),
            siteTypeCode = siteTypeCode,
            manifestationCode = manifestationCode,
            manifestationChoiceCode = manifestationChoiceCode,
            latitude = latitude,
            longitude = longitude,
            accuracyM = accuracyM,
            locationConfidenceClass = locationConfidenceClass,
            locationMethod = locationMethod,
            locationCorrectedManually = locationCorrectedManually,
            locationNote = locationNote,
            observedTimePrecision = observedTimePrecision,
            observedAtIso = observedAtIso,
            evolutionPerceived = evolutionPerceived,
            severityPerceived = severityPerceived,
            description = description,
            photoPaths = photoPaths,
            followUpSiteId = followUpSiteId,
            followUpPhenomenonId = followUpPhenomenonId,
            followUpSiteTypeCode = followUpSiteTypeCode,
            followUpLabel = followUpLabel,
            geocodedLabel = geocodedLabel,
        )
        // Failures are swallowed so a storage problem never interrupts answering; apply() writes
        // in the background.
        runCatching { draftPrefs.edit().putString(DRAFT_KEY, gson.toJson(snapshot)).apply() }
    }

    private fun readSavedDraft(): ReportDraftSnapshot? {
        val raw = draftPrefs.getString(DRAFT_KEY, null) ?: return null
        // Unreadable or incompatible JSON is treated as no draft at all.
        return runCatching { gson.fromJson(raw, ReportDraftSnapshot::class.java) }.getOrNull()
    }

    private fun clearSavedDraft() {
        runCatching { draftPrefs.edit().remove(DRAFT_KEY).apply() }
    }

    /** Whether a meaningful saved draft exists (see [hasAnswers]) — this report was started but not yet sent. */
    fun hasSavedDraft(): Boolean {
        val s = readSavedDraft() ?: return false
        return s.siteTypeCode != null || s.latitude != null || !s.photoPaths.isNullOrEmpty() ||
            !s.description.isNullOrBlank() || !s.locationNote.isNullOrBlank()
    }

    /**
     * A one-line (title, detail) summary of a saved draft, so a returning observer can tell which unfinished
     * report is pending before deciding whether to recover it. Null when there is no meaningful draft.
     */
    fun savedDraftSummary(): Pair<String, String>? {
        if (!hasSavedDraft()) return null
        val s = readSavedDraft() ?: return null
        val title = if (s.siteTypeCode != null && s.manifestationCode != null)
            Taxonomy.labelForManifestation(s.siteTypeCode, s.manifestationCode)
        else s.siteTypeCode?.let { Taxonomy.labelForSiteType(it) } ?: "Raport fără categorie încă"
        // One photo gives "1 fotografie" and three give "3 fotografii"; zero photos leaves that
        // part out.
        val photos = s.photoPaths.orEmpty().size
        val parts = listOfNotNull(
            savedDraftLabel()?.let { "Început pe $it" },
            photos.takeIf { it > 0 }?.let { if (it == 1) "1 fotografie" else "$it fotografii" },
            s.followUpLabel?.let { "același loc" },
        )
        // When no detail applies, the second element is an empty string.
        return title to parts.joinToString(" · ")
    }

    /**
     * Throw away the saved draft (the observer chose to start fresh rather than continue). Reads the photo paths
     * first so the abandoned photos are deleted too.
     */
    fun discardSavedDraft() {
        // The paths must be read before clearSavedDraft() removes the stored copy they come from.
        val paths = readSavedDraft()?.photoPaths.orEmpty()
        reset()
        clearSavedDraft()
        // Deletion runs in the background only when there is something to delete.
        if (paths.isNotEmpty()) viewModelScope.launch { observationRepository.deleteAbandonedPhotos(paths) }
    }

    /** Human-readable "when reporting stopped" label for the resume banner, or null if there is no draft. */
    fun savedDraftLabel(): String? {
        val savedAtIso = readSavedDraft()?.savedAtIso ?: return null
        return runCatching {
            // savedAtIso comes from nowIso(), so Instant.parse reads it back. Anything unparsable
            // yields null, and the "Început pe" part is omitted.
            Instant.parse(savedAtIso).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy, 'ora' HH:mm"))
        }.getOrNull()
    }

    /** Restore the saved draft into state. Returns false when no usable draft exists. */
    fun restoreSavedDraft(): Boolean {
        // reset() first puts every field the snapshot lacks at its default and restores Idle, so
        // later answers are persisted again.
        val s = readSavedDraft() ?: return false
        reset()
        siteTypeCode = s.siteTypeCode
        manifestationCode = s.manifestationCode
        manifestationChoiceCode = s.manifestationChoiceCode
        latitude = s.latitude
        longitude = s.longitude
        accuracyM = s.accuracyM
        locationConfidenceClass = s.locationConfidenceClass
        locationMethod = s.locationMethod
        // The snapshot's flag may be absent; absent means not corrected manually.
        locationCorrectedManually = s.locationCorrectedManually ?: false
        locationNote = s.locationNote.orEmpty()
        // Same rule as for a follow-up: the restored note counts as the one the address result
        // came from.
        lastGeocodedNote = locationNote.takeIf { s.locationMethod == METHOD_ADDRESS }
        observedTimePrecision = s.observedTimePrecision
        // A snapshot without an observation time falls back to now.
        observedAtIso = s.observedAtIso ?: nowIso()
        evolutionPerceived = s.evolutionPerceived
        severityPerceived = s.severityPerceived
        description = s.description.orEmpty()
        // Drop any photo paths whose file is gone so the UI never shows a broken thumbnail.
        photoPaths = s.photoPaths.orEmpty().filter { File(it).exists() }
        followUpSiteId = s.followUpSiteId
        followUpPhenomenonId = s.followUpPhenomenonId
        followUpSiteTypeCode = s.followUpSiteTypeCode
        followUpLabel = s.followUpLabel
        geocodedLabel = s.geocodedLabel
        return true
    }

    /** Wipes in-progress answers before a new report. */
    private fun reset() {
        siteTypeCode = null
        manifestationCode = null
        manifestationChoiceCode = null
        latitude = null
        longitude = null
        accuracyM = null
        locationConfidenceClass = null
        locationMethod = null
        locationCorrectedManually = false
        locationNote = ""
        geocodedLabel = null
        // It is cleared with the note so that a new report never inherits a previous search.
        lastGeocodedNote = null
        observedTimePrecision = null
        observedAtIso = nowIso()
        evolutionPerceived = null
        severityPerceived = null
        description = ""
        photoPaths = emptyList()
        clearFollowUp()
        // Returning to Idle re-enables persist() after a submitted or abandoned report.
        _submitState.value = SubmitUiState.Idle
    }

    companion object {
        const val METHOD_ADDRESS = "ADDRESS_TEXT"
        const val CONFIDENCE_UNKNOWN = "PRECIZIE_NECUNOSCUTA"

        private const val DRAFT_PREFS = "report_draft"
        private const val DRAFT_KEY = "current"
        private const val MAX_LOCATION_NOTE_LENGTH = 500

        /**
         * ISO_INSTANT always prints UTC with a trailing Z, which Instant.parse accepts in
         * savedDraftLabel().
         */
        fun nowIso(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
    }
}
