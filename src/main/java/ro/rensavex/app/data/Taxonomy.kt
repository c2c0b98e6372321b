/*
 * Holds the fixed code and label sets used when reporting an observation: site types, frequency,
 * evolution, perceived severity, time precision and location confidence, plus the manifestation
 * choices offered for each site type. CHOICES_BY_SITE_TYPE is the nested source, in which
 * water-related choices carry a sub-question with their own option codes.
 * MANIFESTATIONS_BY_SITE_TYPE flattens it into every storable code with a display label. The
 * lookup functions read these structures by site-type code and fall back to an empty list, a
 * default text, legacy labels or the raw code when nothing matches. All of this is built once,
 * when the object is initialized.
 */
package ro.rensavex.app.data

/**
 * Taxonomia de coduri și etichete folosite la raportarea observațiilor.
 */
object Taxonomy {

    /**
     * Version tag for this code set; none of the functions here read it.
     */
    const val TAXONOMY_VERSION = "v1.3"

    // -------------------------------------------------------------------------
    // universul observational si clasele de manifestari
    // -------------------------------------------------------------------------

    val SITE_TYPES = listOf(
        CodeLabel("TEREN", "Teren"),
        CodeLabel("CLADIRE", "Clădire / construcție"),
        CodeLabel("DRUM_INFRASTRUCTURA", "Drum / infrastructură"),
        CodeLabel("FANTANA_APA", "Fântână / apă"),
        CodeLabel("ALTCEVA", "Altceva")
    )

    /**
     * Shared frequency answers that are only used to build the TEREN_UD and INFILTRATIE options,
     * where each code gets a prefix, e.g. RAR becomes TEREN_UD_RAR and INFILTRATIE_RAR. Object
     * properties initialize in declaration order, so this must stay above CHOICES_BY_SITE_TYPE,
     * which reads it.
     */
    private val FRECVENTA = listOf(
        "PRIMA_OARA" to "E prima oară",
        "RAR" to "Se întâmplă rar",
        "DES" to "Se întâmplă des",
        "NU_STIU" to "Nu știu"
    )

    /**
     * Evolution answers, ordered from unknown through stable to fastest worsening.
     */
    val EVOLUTION_OPTIONS = listOf(
        CodeLabel("NU_STIU", "Nu știu"),
        CodeLabel("PARE_STABILA", "Pare stabilă"),
        CodeLabel("PARE_SA_SE_AGRAVEZE", "Pare să se agraveze"),
        CodeLabel("PARE_SA_SE_AGRAVEZE_RAPID", "Pare să se agraveze rapid")
    )

    /**
     * Perceived importance runs from least to most important, and NU_POT_APRECIA is a final answer
     * that sits outside that scale.
     */
    val SEVERITY_PERCEIVED_OPTIONS = listOf(
        CodeLabel("MICA", "Puțin important"),
        CodeLabel("MODERATA", "Destul de important"),
        CodeLabel("IMPORTANTA", "Important"),
        CodeLabel("FOARTE_IMPORTANTA", "Foarte important"),
        CodeLabel("NU_POT_APRECIA", "Nu pot aprecia")
    )

    /**
     * The labels name what the user picks ("now", "today", another time, not sure) rather than the
     * precision itself, so EXACT_DATETIME is shown as "Acum".
     */
    val OBSERVED_TIME_PRECISION_OPTIONS = listOf(
        CodeLabel("EXACT_DATETIME", "Acum"),
        CodeLabel("EXACT_DATE", "Astăzi"),
        CodeLabel("APPROXIMATE_DATE", "Altă dată/oră"),
        CodeLabel("UNKNOWN", "Nu știu exact")
    )

    /** Clasele de precizie a locației. */
    val LOCATION_CONFIDENCE_CLASSES = listOf(
        CodeLabel("PRECIZIE_RIDICATA", "Precizie ridicată"),
        CodeLabel("PRECIZIE_MODERATA", "Precizie moderată"),
        CodeLabel("PRECIZIE_REDUSA", "Precizie redusă"),
        CodeLabel("PRECIZIE_NECUNOSCUTA", "Precizie necunoscută")
    )

    /**
     * Builds choices from code and label only, so they take ManifestationChoice's own defaults for
     * hint, sub-question, options and shortLabel.
     */
    private fun simple(vararg items: Pair<String, String>): List<ManifestationChoice> =
        items.map { ManifestationChoice(it.first, it.second) }

    // Per tipul de sit: foarte putine manifestari, cu limbaj usor.
    val CHOICES_BY_SITE_TYPE: Map<String, List<ManifestationChoice>> = mapOf(
        "TEREN" to simple(
            "FISURA" to "Crăpătură în pământ",
            "DEPRESIUNE" to "Groapă sau adâncitură",
            "TEREN_COBORAT" to "Pământul s-a lăsat",
            "DENIVELARE" to "Pământul nu mai e drept",
            "DEPLASARE" to "Pământul s-a mutat din loc",
            "SEMNE_ALUNECARE" to "Pământul alunecă la vale",
            "ALTA_MODIFICARE" to "Altceva"
        ),
        "CLADIRE" to simple(
            "FISURA" to "Crăpătură în perete",
            "PERETE_INCLINAT" to "Perete strâmb sau aplecat",
            "PARDOSEALA_DENIVELATA" to "Podeaua s-a lăsat sau s-a umflat",
            "SEPARARE" to "S-a desprins o parte din casă",
            "USA_FEREASTRA_AFECTATA" to "Ușa sau geamul nu se mai închide bine",
            "ALTA_DEFORMARE" to "Altceva"
        ),
        "DRUM_INFRASTRUCTURA" to simple(
            "FISURA" to "Crăpătură în asfalt",
            "TASARE" to "Drumul s-a lăsat",
            "TROTUAR_DEFORMAT" to "Trotuar stricat sau umflat",
            "ZID_AFECTAT" to "Zid crăpat",
            "ELEMENT_INCLINAT" to "Stâlp, gard sau zid aplecat",
            "ALTA_MODIFICARE" to "Altceva"
        ),
        // Alegerile pentru apă au fiecare propria sub-întrebare.
        "FANTANA_APA" to listOf(
            ManifestationChoice(
                code = "FANTANA",
                label = "Fântână",
                hint = "nivelul sau aspectul apei din fântână s-a schimbat",
                subQuestion = "Ce s-a întâmplat cu apa din fântână?",
                options = listOf(
                    CodeLabel("FANTANA_NIVEL_SCAZUT", "A scăzut apa"),
                    CodeLabel("FANTANA_NIVEL_CRESCUT", "A crescut apa"),
                    CodeLabel("FANTANA_SECATA", "A secat"),
                    CodeLabel("FANTANA_APA_ASPECT", "Apa arată altfel (tulbure, altă culoare, miros)"),
                    CodeLabel("FANTANA_NU_STIU", "Nu știu exact")
                )
            ),
            ManifestationChoice(
                code = "LAC",
                label = "Lac",
                hint = "nivelul sau aspectul apei din lac s-a schimbat",
                subQuestion = "Ce s-a întâmplat cu apa din lac?",
                options = listOf(
                    CodeLabel("LAC_NIVEL_SCAZUT", "A scăzut nivelul"),
                    CodeLabel("LAC_NIVEL_CRESCUT", "A crescut nivelul"),
                    CodeLabel("LAC_APA_ASPECT", "Apa arată altfel (tulbure, altă culoare)"),
                    CodeLabel("LAC_NU_STIU", "Nu știu exact")
                )
            ),
            ManifestationChoice(
                code = "IZVOR",
                label = "Izvor",
                hint = "apa curge din pământ: a apărut, a secat sau s-a schimbat",
                subQuestion = "Ce s-a întâmplat cu izvorul?",
                options = listOf(
                    CodeLabel("IZVOR_NOU", "A apărut un izvor nou"),
                    CodeLabel("IZVOR_INTERMITENT", "Curge doar uneori (de ex. după ploi)"),
                    CodeLabel("IZVOR_SECAT", "A secat"),
                    CodeLabel("IZVOR_DEBIT_CRESCUT", "Curge mai tare decât înainte"),
                    CodeLabel("IZVOR_DEBIT_SCAZUT", "Curge mai slab decât înainte"),
                    CodeLabel("IZVOR_APA_ASPECT", "Apa arată altfel (tulbure, altă culoare, depuneri de sare)"),
                    CodeLabel("IZVOR_NU_STIU", "Nu știu exact")
                )
            ),
            ManifestationChoice(
                code = "TEREN_UD",
                label = "Teren ud sau băltit unde înainte era uscat",
                hint = "apa nu curge, iar terenul rămâne ud",
                subQuestion = "Cât de des se întâmplă?",
                options = FRECVENTA.map { (v, lbl) ->
                    CodeLabel("TEREN_UD_$v", lbl)
                },
                shortLabel = "Teren ud sau băltit"
            ),
            ManifestationChoice(
                code = "INFILTRATIE",
                label = "Intră apă în casă sau în pivniță",
                subQuestion = "Cât de des se întâmplă?",
                options = FRECVENTA.map { CodeLabel("INFILTRATIE_${it.first}", it.second) },
                shortLabel = "Apă în casă sau în pivniță"
            ),
            ManifestationChoice(
                code = "ALTA_OBSERVATIE",
                label = "Altă observație"
            )
        ),
        "ALTCEVA" to simple("ALTA_OBSERVATIE" to "Altă observație (descriere liberă)")
    )

    // Forma plată completă (toate codurile valide) — pentru mapare cod→label.
    // Opțiunile alegerilor cu sub-întrebare primesc prefixul „shortLabel: ".
    val MANIFESTATIONS_BY_SITE_TYPE: Map<String, List<CodeLabel>> =
        CHOICES_BY_SITE_TYPE.mapValues { entry ->
            entry.value.flatMap { choice ->
                if (choice.hasSubQuestion) {
                    // A choice with a sub-question contributes only its option codes, not its own
                    // code. For example, TEREN_UD yields TEREN_UD_RAR labelled "Teren ud sau
                    // băltit: se întâmplă rar". This is why parent codes such as FANTANA or
                    // INFILTRATIE need LEGACY_LABELS to resolve.
                    choice.options.map { opt ->
                        // Prima literă a etichetei devine mică după prefix
                        val firstChar = opt.label.firstOrNull()?.lowercase() ?: ""
                        // For an empty option label, firstChar and restOfLabel are both empty,
                        // which leaves just the shortLabel followed by ": ".
                        val restOfLabel = opt.label.drop(1)
                        // The option code is kept unchanged, so stored codes stay identical to
                        // those in CHOICES_BY_SITE_TYPE; only the label is rewritten.
                        CodeLabel(
                            opt.code,
                            choice.shortLabel + ": " + firstChar + restOfLabel
                        )
                    }
                } else {
                    // A choice without a sub-question maps to its own code and full label, e.g.
                    // ALTA_OBSERVATIE under FANTANA_APA.
                    listOf(CodeLabel(choice.code, choice.label))
                }
            }
        }

    // etichete pentru coduri istorice / de compatibilitate.
    private val LEGACY_LABELS = mapOf(
        "FANTANA" to "Fântână",
        "LAC" to "Lac",
        "IZVOR" to "A apărut un izvor sau s-a schimbat unul",
        "APA_LOC_NOU" to "A apărut apă unde nu era",
        "INFILTRATIE" to "Intră apă în casă sau în pivniță"
    )


    /**
     * An unknown site-type code yields an empty list rather than null, so callers can iterate
     * without a check.
     */
    fun choicesFor(siteTypeCode: String): List<ManifestationChoice> =
        CHOICES_BY_SITE_TYPE[siteTypeCode] ?: emptyList()

    /** Găsește alegerea care produce un cod dat (fie direct, fie printr-una din opțiunile ei). */
    fun choiceForManifestation(siteTypeCode: String, manifestationCode: String): ManifestationChoice? =
        choicesFor(siteTypeCode).firstOrNull {
            // A choice's own code matches only when hasSubQuestion is false; otherwise the choice
            // can be found only through one of its option codes.
            if (it.code == manifestationCode && !it.hasSubQuestion) return@firstOrNull true
            // Choices are scanned in list order and the first match wins. Option codes are checked
            // on every choice, whatever hasSubQuestion says.
            if (it.options.any { opt -> opt.code == manifestationCode }) return@firstOrNull true
            false
        }

    /**
     * Both a null code and an unrecognized code produce the fixed text "necunoscută".
     */
    fun labelForConfidence(code: String?): String =
        LOCATION_CONFIDENCE_CLASSES.firstOrNull { it.code == code }?.label ?: "necunoscută"

    /**
     * Returns the flattened code/label list built above, or an empty list for an unknown site
     * type.
     */
    fun manifestationsFor(siteTypeCode: String): List<CodeLabel> =
        MANIFESTATIONS_BY_SITE_TYPE[siteTypeCode] ?: emptyList()

    /**
     * An unrecognized site-type code is returned unchanged, so the caller always receives some
     * displayable text.
     */
    fun labelForSiteType(code: String): String =
        SITE_TYPES.firstOrNull { it.code == code }?.label ?: code

    /**
     * Lookup proceeds in three steps: the current flattened labels for this site type, then
     * LEGACY_LABELS regardless of site type, then the raw code. For example, APA_LOC_NOU appears
     * in no current choice and resolves to "A apărut apă unde nu era", while a code found in
     * neither place is returned as-is.
     */
    fun labelForManifestation(siteTypeCode: String, manifestationCode: String): String =
        manifestationsFor(siteTypeCode).firstOrNull { it.code == manifestationCode }?.label
            ?: LEGACY_LABELS[manifestationCode]
            ?: manifestationCode
}
