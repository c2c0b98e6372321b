package ro.rensavex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.notify.QuestionCheckWorker
import ro.rensavex.app.data.notify.QuestionNotifier
import ro.rensavex.app.ui.auth.LoginDeepLink
import ro.rensavex.app.ui.navigation.AppNavHost
import ro.rensavex.app.ui.navigation.NavRoutes
import ro.rensavex.app.ui.theme.RensaVexTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QuestionNotifier.createChannel(this)
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            QUESTION_CHECK_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<QuestionCheckWorker>(6, TimeUnit.HOURS).build(),
        )
        val openLogin = LoginDeepLink.handle(intent)
        val tokenManager = ServiceLocator.tokenManager(this)
        setContent {
            RensaVexTheme {
                // The start screen is chosen once, from the session stored on the phone.
                var start by remember { mutableStateOf<String?>(null) }
                LaunchedEffect(Unit) {
                    start = when {
                        openLogin -> NavRoutes.LOGIN
                        tokenManager.isLoggedInFlow.first() -> NavRoutes.HOME_DASHBOARD
                        else -> NavRoutes.WELCOME
                    }
                }
                start?.let { AppNavHost(startDestination = it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        LoginDeepLink.handle(intent)
    }

    private companion object {
        const val QUESTION_CHECK_WORK = "question_check"
    }
}
