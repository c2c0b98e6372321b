package ro.rensavex.app.data.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ro.rensavex.app.data.ServiceLocator

/**
 * Background poll that pulls the latest experts' feedback and posts a
 * notification for any open question the contributor hasn't seen.
 *
 * Succeeds without doing anything when signed out or when no status index
 * comes back from the server.
 */
class QuestionCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Always returns success, even with no token or no index, so WorkManager never schedules a
     * retry; the next periodic run polls again.
     */
    override suspend fun doWork(): Result {
        val token = ServiceLocator.tokenManager(applicationContext).getTokenOnce()
        if (token.isNullOrBlank()) return Result.success() // not signed in - nothing to check

        val repo = ServiceLocator.observationRepository(applicationContext)
        val index = repo.refreshStatusesFromServer()
            ?: return Result.success() // nothing returned - let the next run catch up

        // Only ids not yet announced lead to a notification.
        val openIds = index.values.map { it.question_id }
        QuestionNotifier.notifyIfNew(applicationContext, openIds)
        return Result.success()
    }
}
