package ro.rensavex.app

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use (sync and question checks); no library start-up provider runs here. */
class RensaVexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
