/*
 * Builds the app's whole navigation graph inside one composable. It covers onboarding (welcome,
 * age check, project intro, privacy notice, research consent, registration), login, the home
 * dashboard and a linear report wizard. One OnboardingViewModel and one ReportViewModel are
 * created above the NavHost, so every destination reads and writes the same instances: onboarding
 * answers reach registration, and each report step adds to the same report. The dashboard makes
 * report actions wait for research consent and offers to resume a draft saved on the phone before
 * a new report starts. Screens inside the graph get closeReport through LocalCloseReport, which
 * returns them to the dashboard.
 */
package ro.rensavex.app.ui.navigation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.launch
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.ui.auth.LoginScreen
import ro.rensavex.app.ui.auth.RegisterScreen
import ro.rensavex.app.ui.components.LocalCloseReport
import ro.rensavex.app.ui.home.HomeScreen
import ro.rensavex.app.ui.onboarding.AgeGateScreen
import ro.rensavex.app.ui.onboarding.OnboardingViewModel
import ro.rensavex.app.ui.onboarding.PrivacyInfoScreen
import ro.rensavex.app.ui.onboarding.ProjectIntroScreen
import ro.rensavex.app.ui.onboarding.ResearchConsentScreen
import ro.rensavex.app.ui.onboarding.WelcomeScreen
import ro.rensavex.app.ui.report.CameraCaptureScreen
import ro.rensavex.app.ui.report.CategoryStepScreen
import ro.rensavex.app.ui.report.DescriptionStepScreen
import ro.rensavex.app.ui.report.EvolutionStepScreen
import ro.rensavex.app.ui.report.ImportanceStepScreen
import ro.rensavex.app.ui.report.LocationStepScreen
import ro.rensavex.app.ui.report.MapPickerScreen
import ro.rensavex.app.ui.report.PhotosStepScreen
import ro.rensavex.app.ui.report.ReportViewModel
import ro.rensavex.app.ui.report.ReviewStepScreen
import ro.rensavex.app.ui.report.TimeStepScreen

/**
 * startDestination is chosen by the caller, so the graph can open on any route, such as the
 * dashboard for a signed-in user or the welcome screen otherwise.
 */
@Composable
fun AppNavHost(startDestination: String) {
    // Remembered so the back stack survives recomposition; every callback below acts on this
    // single controller.
    val navController = rememberNavController()
    // starea de onboarding (vârstă, acorduri) e folosită și la înregistrare
    val onboardingViewModel: OnboardingViewModel = viewModel()
    // un singur ReportViewModel deservește toți pașii raportului
    val reportViewModel: ReportViewModel = viewModel()
    // Închide raportul și revine la panoul principal
    val closeReport = remember(navController) {
        {
            // popBackStack returns false when the dashboard is not on the back stack, for example
            // when the report was reached some other way; only then is a fresh dashboard pushed,
            // so there is never a duplicate dashboard entry.
            if (!navController.popBackStack(NavRoutes.HOME_DASHBOARD, inclusive = false)) {
                navController.navigate(NavRoutes.HOME_DASHBOARD)
            }
        }
    }
    // Wrapping the NavHost lets any destination read LocalCloseReport.current without having
    // closeReport passed down as a parameter.
    CompositionLocalProvider(LocalCloseReport provides closeReport) {
    NavHost(navController = navController, startDestination = startDestination) {
        composable(NavRoutes.WELCOME) {
            WelcomeScreen(
                onStartOnboarding = { navController.navigate(NavRoutes.AGE_GATE) },
                onGoToLogin = { navController.navigate(NavRoutes.LOGIN) }
            )
        }

        // Confirming records the age in the shared onboarding state before moving on, so the flag
        // has already been set by the time RegisterScreen reads it.
        composable(NavRoutes.AGE_GATE) {
            AgeGateScreen(
                onConfirm18Plus = {
                    onboardingViewModel.confirmAge18Plus()
                    navController.navigate(NavRoutes.PROJECT_INTRO)
                },
                onDecline = {
                    // Vârsta neconfirmată — întoarcere la ecranul de întâmpinare
                    navController.popBackStack(NavRoutes.WELCOME, inclusive = false)
                },
                onBack = { navController.popBackStack() }
            )
        }

        composable(NavRoutes.PROJECT_INTRO) {
            ProjectIntroScreen(
                onContinue = { navController.navigate(NavRoutes.PRIVACY_INFO) },
                onBack = { navController.popBackStack() }
            )
        }

        composable(NavRoutes.PRIVACY_INFO) {
            PrivacyInfoScreen(
                onAcknowledge = {
                    onboardingViewModel.acknowledgePrivacyNotice()
                    navController.navigate(NavRoutes.RESEARCH_CONSENT)
                },
                onBack = { navController.popBackStack() }
            )
        }

        // acceptAppTerms runs whether agreed is true or false. Only the research-participation
        // choice depends on the user's answer, and it is stored first.
        composable(NavRoutes.RESEARCH_CONSENT) {
            ResearchConsentScreen(
                onDecide = { agreed ->
                    onboardingViewModel.updateResearchParticipationConsent(agreed)
                    onboardingViewModel.acceptAppTerms()
                    navController.navigate(NavRoutes.REGISTER)
                },
                onBack = { navController.popBackStack() }
            )
        }

        // All four flags come from the OnboardingViewModel filled in by the earlier onboarding
        // screens, so registration sees exactly what the user chose there.
        composable(NavRoutes.REGISTER) {
            RegisterScreen(
                ageConfirmed18Plus = onboardingViewModel.ageConfirmed18Plus,
                termsAccepted = onboardingViewModel.appTermsAccepted,
                privacyNoticeAcknowledged = onboardingViewModel.privacyNoticeAcknowledged,
                researchParticipationConsent = onboardingViewModel.researchParticipationConsent,
                onRegistered = {
                    navController.navigate(NavRoutes.HOME_DASHBOARD) {
                        // Removes WELCOME and every onboarding screen above it, so Back from the
                        // dashboard cannot return to registration.
                        popUpTo(NavRoutes.WELCOME) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }

        composable(NavRoutes.LOGIN) {
            LoginScreen(
                onLoggedIn = {
                    navController.navigate(NavRoutes.HOME_DASHBOARD) {
                        // popUpTo the graph id with inclusive clears the whole back stack, leaving
                        // the dashboard as its only entry.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                },
                onBack = {
                    if (!navController.popBackStack()) {
                        navController.navigate(NavRoutes.WELCOME) {
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    }
                }
            )
        }

        composable(NavRoutes.HOME_DASHBOARD) {
            // These values are local to the dashboard destination and are created again whenever
            // it is composed anew, for example after the review step's onDone replaces this entry.
            var pendingResumeLabel by remember { mutableStateOf<String?>(null) }
            var showResumePrompt by remember { mutableStateOf(false) }
            // Observația de la care pornește un raport de urmărire; null pentru un raport nou
            var followUpSource by remember { mutableStateOf<ObservationDraftEntity?>(null) }
            // Crește la ștergerea ciornei, ca rezumatul să fie recitit
            var draftVersion by remember { mutableStateOf(0) }
            // The context is captured here because ServiceLocator needs it, and the remember calls
            // below obtain each repository once for this composition.
            val dashboardContext = LocalContext.current
            // Acordul pentru cercetare e necesar înainte de a raporta
            val authRepository = remember { ServiceLocator.authRepository(dashboardContext) }
            val observationRepository = remember { ServiceLocator.observationRepository(dashboardContext) }
            // consentState is null until the flow emits its first value, then true or false.
            val consentState by authRepository.researchConsent.collectAsState(initial = null)
            val scope = rememberCoroutineScope()
            // The MutableState objects are kept alongside their delegated vars because
            // requestResearchConsent receives the holders themselves and updates them from a
            // coroutine, after the click handler has returned.
            val askConsentFirstState = remember { mutableStateOf(false) }
            var askConsentFirst by askConsentFirstState
            val pendingConsentActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
            var pendingConsentAction by pendingConsentActionState
            val consentSavingState = remember { mutableStateOf(false) }
            var consentSaving by consentSavingState
            val consentErrorState = remember { mutableStateOf<String?>(null) }
            var consentError by consentErrorState
            // Rulează acțiunea de raportare doar după ce există acordul pentru cercetare
            val requestReport: (action: () -> Unit) -> Unit = remember(consentState) {
                { action ->
                    if (consentState == false) {
                        // Cere acordul, apoi continuă acțiunea amânată
                        pendingConsentAction = action
                        consentError = null
                        askConsentFirst = true
                    } else {
                        action()
                    }
                }
            }

            // Rezumatul ciornei salvate pe telefon
            val draftSummary = remember(draftVersion) { reportViewModel.savedDraftSummary() }

            // While consentSaving is true, both buttons are disabled and outside taps are ignored,
            // so the dialog cannot close and the save cannot start twice during a save.
            if (askConsentFirst) {
                AlertDialog(
                    onDismissRequest = { if (!consentSaving) { askConsentFirst = false } },
                    title = { Text("Avem nevoie de acordul tău") },
                    text = {
                        Text(
                            "Rapoartele se pot trimite doar cu acordul tău pentru cercetare: " +
                                "specialiștii le analizează sub codul tău de participant, " +
                                "fără numele sau emailul tău. " +
                                "Te poți retrage oricând, din Profil." +
                                (consentError?.let { "\n\n$it" } ?: "")
                        )
                    },
                    confirmButton = {
                        TextButton(
                            enabled = !consentSaving,
                            onClick = {
                                consentSaving = true
                                scope.launch {
                                    // The deferred action runs only after the consent is saved.
                                    // If the save fails, the dialog stays open with the error
                                    // message and the action does not run. Either way the buttons
                                    // are re-enabled and the dialog can be dismissed again.
                                    requestResearchConsent(
                                        authRepository, observationRepository, askConsentFirstState,
                                        pendingConsentActionState, consentErrorState, consentSavingState,
                                    )
                                }
                            }
                        ) { Text(if (consentSaving) "Se salvează…" else "Da, particip") }
                    },
                    dismissButton = {
                        TextButton(
                            enabled = !consentSaving,
                            onClick = { askConsentFirst = false }
                        ) { Text("Anulează") }
                    }
                )
            }

            // Pornește un raport nou sau unul de urmărire, după observația aleasă
            val startReport: () -> Unit = {
                val source = followUpSource
                if (source != null) {
                    reportViewModel.startFollowUp(source)
                } else {
                    reportViewModel.startNewReport()
                }
                followUpSource = null
                navController.navigate(NavRoutes.REPORT_CATEGORY)
            }

            // Shown when a saved draft exists. Confirming restores that draft and drops any
            // follow-up source. Dismissing through the button calls startReport, which uses
            // followUpSource if one was chosen. The button label changes depending on whether a
            // follow-up source is set. Dismissing from outside the dialog only clears
            // followUpSource.
            if (showResumePrompt) {
                // Există o ciornă salvată: continuare sau raport nou
                AlertDialog(
                    onDismissRequest = {
                        showResumePrompt = false
                        followUpSource = null
                    },
                    title = { Text("Ai un raport neterminat") },
                    text = {
                        Text(
                            "L-ai început" +
                                (pendingResumeLabel?.let { " pe $it" } ?: "") +
                                ". Răspunsurile sunt salvate pe telefon. Vrei să-l continui?"
                        )
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showResumePrompt = false
                                followUpSource = null
                                reportViewModel.restoreSavedDraft()
                                navController.navigate(NavRoutes.REPORT_CATEGORY)
                            }
                        ) { Text("Continuă raportul") }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = {
                                showResumePrompt = false
                                startReport()
                            }
                        ) { Text(if (followUpSource != null) "Renunță la el" else "Începe unul nou") }
                    }
                )
            }

            // Every report-starting callback goes through requestReport, so consent is checked
            // first. Discarding a draft does not go through it. Both start paths check for a saved
            // draft before calling startReport, and they differ only in whether followUpSource is
            // set.
            HomeScreen(
                onStartReportFlow = {
                    requestReport {
                        // followUpSource is reset explicitly, so a source left over from an
                        // earlier cancelled follow-up does not turn a new report into a follow-up.
                        followUpSource = null
                        if (reportViewModel.hasSavedDraft()) {
                            pendingResumeLabel = reportViewModel.savedDraftLabel()
                            showResumePrompt = true
                        } else {
                            startReport()
                        }
                    }
                },
                onOpenReport = { previous ->
                    requestReport {
                        // The chosen observation is stored before the draft check, so it is still
                        // available to startReport if the user dismisses the resume prompt.
                        followUpSource = previous
                        if (reportViewModel.hasSavedDraft()) {
                            pendingResumeLabel = reportViewModel.savedDraftLabel()
                            showResumePrompt = true
                        } else {
                            startReport()
                        }
                    }
                },
                pendingDraft = draftSummary,
                onContinueDraft = {
                    requestReport {
                        // The user has already picked this draft on the dashboard, so there is no
                        // resume prompt: the draft is restored, then the wizard opens at its first
                        // step.
                        reportViewModel.restoreSavedDraft()
                        navController.navigate(NavRoutes.REPORT_CATEGORY)
                    }
                },
                onDiscardDraft = {
                    reportViewModel.discardSavedDraft()
                    draftVersion++
                },
                onLoggedOut = {
                    navController.navigate(NavRoutes.WELCOME) {
                        // The stack is cleared inclusively before welcome is pushed, so Back after
                        // logout cannot reach the dashboard or anything below it.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        // ── Pașii raportului ─────────────────────────────────────────────
        // Fiecare pas navighează explicit la următorul; înapoi revine la pasul anterior;
        // revizuirea se încheie pe panoul principal.

        composable(NavRoutes.REPORT_CATEGORY) {
            // Each step screen gets the shared reportViewModel and only forward/back callbacks.
            // Pushing each step keeps the earlier ones on the stack, which the review step's
            // onEdit relies on.
            CategoryStepScreen(
                viewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onContinue = { navController.navigate(NavRoutes.REPORT_LOCATION) }
            )
        }

        composable(NavRoutes.REPORT_LOCATION) {
            LocationStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_PHOTOS) },
                onPickOnMap = { navController.navigate(NavRoutes.REPORT_MAP) }
            )
        }

        // Harta revine la pasul de locație atât la confirmare, cât și la înapoi
        composable(NavRoutes.REPORT_MAP) {
            // No result is passed through navigation. The picked place reaches the location step
            // only through the reportViewModel that both screens share, so a plain pop is enough
            // in both cases.
            MapPickerScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onConfirmed = { navController.popBackStack() }
            )
        }

        composable(NavRoutes.REPORT_PHOTOS) {
            PhotosStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_TIME) },
                onOpenCamera = { navController.navigate(NavRoutes.REPORT_CAMERA) }
            )
        }

        // Fotografia capturată se adaugă la raport, apoi camera se închide
        composable(NavRoutes.REPORT_CAMERA) {
            // The photo is added before the pop, so the photos step already holds it when it comes
            // back on screen.
            CameraCaptureScreen(
                onCaptured = { reportViewModel.addPhoto(it); navController.popBackStack() },
                onBack = { navController.popBackStack() }
            )
        }

        composable(NavRoutes.REPORT_TIME) {
            TimeStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_EVOLUTION) }
            )
        }

        composable(NavRoutes.REPORT_EVOLUTION) {
            EvolutionStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_IMPORTANCE) }
            )
        }

        composable(NavRoutes.REPORT_IMPORTANCE) {
            ImportanceStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_DESCRIPTION) }
            )
        }

        composable(NavRoutes.REPORT_DESCRIPTION) {
            DescriptionStepScreen(
                reportViewModel = reportViewModel,
                onBack = { navController.popBackStack() },
                onNext = { navController.navigate(NavRoutes.REPORT_REVIEW) }
            )
        }

        composable(NavRoutes.REPORT_REVIEW) {
            // ReviewStepScreen supplies the route of the step to edit, and onEdit uses it either
            // to return to that step or to open it.
            ReviewStepScreen(
                viewModel = reportViewModel,
                onEdit = { route ->
                    // Revine la pasul ales dacă e în stivă, altfel îl deschide
                    if (!navController.popBackStack(route, inclusive = false)) {
                        navController.navigate(route)
                    }
                },
                onDone = {
                    // Înlocuiește panoul principal și elimină pașii raportului din stivă
                    navController.navigate(NavRoutes.HOME_DASHBOARD) {
                        // Popping the dashboard inclusively also removes every report step above
                        // it, and the new dashboard entry starts with fresh remembered state, so
                        // the draft summary is read again.
                        popUpTo(NavRoutes.HOME_DASHBOARD) { inclusive = true }
                    }
                }
            )
        }

    }
    }
}
