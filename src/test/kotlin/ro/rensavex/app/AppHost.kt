package ro.rensavex.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ro.rensavex.app.data.ServiceLocator
import ro.rensavex.app.data.local.AppDatabase
import ro.rensavex.app.data.local.authDataStore
import ro.rensavex.app.ui.auth.LoginDeepLink
import ro.rensavex.stub.ApiStubServer
import ro.rensavex.stub.StandInCredentialProvider
import ro.rensavex.stub.StandInKeyStore

/**
 * The stub server the app is built to reach (BuildConfig.API_BASE_URL), one per test JVM: every test
 * class keeps Robolectric's one configuration (pom.xml, robolectric.properties), so they all share
 * one sandbox and this object.
 */
object Stub {
    val server: ApiStubServer by lazy {
        ApiStubServer(System.getProperty("stub.port", "8088").toInt()).apply { verbose = false }.start()
    }
}

/**
 * Lays the host for one test: the stand-ins Robolectric lacks, a fresh stub server state, and the
 * app's process-wide singletons emptied, as after a fresh install.
 */
class AppHostRule : ExternalResource() {
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val server get() = Stub.server

    override fun before() {
        StandInKeyStore.install()
        StandInCredentialProvider.install(context)
        StandInCredentialProvider.saved.clear()
        server.reset()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        for (name in listOf("tokenManager", "apiService", "database", "authRepository", "observationRepository")) {
            ServiceLocator::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ServiceLocator, null)
        }
        runBlocking { context.authDataStore.edit { it.clear() } }
        LoginDeepLink.passwordReset = false
        // The view-model factory keeps the first test's Application in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // A phone on a working network (Robolectric's default one reports no internet).
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    override fun after() {
        // WorkManager keeps its instance in statics that outlive this test's application; the
        // next application's start-up (androidx.startup, as in the manifest) makes a new one.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    fun workInfos(name: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** Waits (up to 20 s) until the unique work [name] has no run left to do, idling the main looper. */
    fun awaitWork(name: String): List<WorkInfo> {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = workInfos(name)
            if (infos.isNotEmpty() && infos.all { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED }) return infos
            Thread.sleep(100)
        }
        error("work $name did not finish: ${workInfos(name)}")
    }

    /** Queues a report through the app's repository, as the review step does; returns its client id. */
    fun queueReport(existingSiteId: String? = null): String = runBlocking {
        ServiceLocator.observationRepository(context).createDraftAndEnqueue(
            existingSiteId = existingSiteId, siteTypeCode = "TEREN", observedAtIso = "2026-12-01T10:00:00Z",
            observedTimePrecision = "EXACT_DATETIME", deviceCreatedAtIso = "2026-12-01T10:05:00Z",
            latitude = 45.2351, longitude = 25.9412, accuracyM = 8.0, locationConfidenceClass = "PRECIZIE_RIDICATA",
            locationMethod = "DEVICE_GPS", locationCorrectedManually = false, observedManifestationCode = "FISURA",
            evolutionPerceived = "PARE_STABILA", severityPerceived = "MICA", description = null,
        )
    }

    /** Creates an account on the stub and signs in with it through the app's own repository. */
    fun signUp(email: String = "ana@exemplu.ro", password: String = "parola-buna", research: Boolean = true): Context {
        val result = runBlocking {
            ServiceLocator.authRepository(context).register(email, password, true, true, true, research)
        }
        check(result.isSuccess) { "sign-up failed: $result" }
        return context
    }
}

/** Draws the activity's window into target/screenshots/NAME.png (the tests run in NATIVE graphics mode). */
fun saveScreenshot(activity: android.app.Activity, name: String) {
    val root = activity.window.decorView
    val bitmap = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
    root.draw(android.graphics.Canvas(bitmap))
    java.io.File("target/screenshots").mkdirs()
    java.io.FileOutputStream("target/screenshots/$name.png").use {
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }
}

/** Waits (up to 10 s) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits (up to 10 s) for the stub's answers, running the main thread so that calls made one after another go out. */
fun ComposeTestRule.awaitServed(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ActivityScenario<MainActivity>.screenshot(name: String) = onActivity { saveScreenshot(it, name) }
