package ro.rensavex.app.data.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ro.rensavex.app.MainActivity
import ro.rensavex.app.R

/**
 * Posts a system notification when analysts have open questions about the
 * contributor's submissions, and remembers which question ids it has already
 * announced so the same question is not notified twice.
 *
 * We only notify when the POST_NOTIFICATIONS permission (or pre-API-33
 * install-time) is granted and notifications are enabled.
 */
object QuestionNotifier {

    const val CHANNEL_ID = "researcher_questions"
    /**
     * Fixed id, so each new post replaces the previous notification instead of stacking, and
     * cancel() removes it.
     */
    private const val NOTIFICATION_ID = 4101
    private const val PREFS = "question_notifier"
    private const val KEY_SEEN = "seen_question_ids"
    private const val KEY_ASKED_PERMISSION = "asked_notification_permission"

    /** Register the notification channel. */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Întrebări de la specialiști",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Te anunțăm când echipa are o întrebare despre un raport trimis de tine."
        }
        // Creating a channel that already exists again does not reset settings the user has
        // changed.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun seen(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SEEN, emptySet()) ?: emptySet()

    /**
     * Record that these question ids were surfaced to the contributor, so they
     * never trigger a notification. Also clears any now-stale notification.
     * Keeps at most 200 ids.
     */
    fun markSeen(context: Context, questionIds: Collection<String>) {
        if (questionIds.isEmpty()) return
        // Builds a new set instead of editing the one getStringSet returned, which
        // SharedPreferences forbids. Ids marked seen here never notify later.
        val next = (seen(context) + questionIds).toList().takeLast(200).toSet()
        prefs(context).edit().putStringSet(KEY_SEEN, next).apply()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Notify for any question id not already announced. No-op if nothing new or
     * notifications aren't permitted. Records the ids it notified.
     */
    fun notifyIfNew(context: Context, openQuestionIds: Collection<String>) {
        val fresh = openQuestionIds.filterNot { it in seen(context) }
        if (fresh.isEmpty()) return
        // Checked after the filter and before anything is recorded, so without permission nothing
        // is marked seen and the same ids notify once allowed.
        if (!canNotify(context)) return

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Counts all open ids, not only fresh ones: 3 open with 1 new gives "Ai 3 întrebări".
        val body = if (openQuestionIds.size == 1) {
            "Echipa are o întrebare despre un raport trimis de tine. Deschide aplicația ca să răspunzi."
        } else {
            "Ai ${openQuestionIds.size} întrebări despre rapoartele tale. Deschide aplicația ca să răspunzi."
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_question)
            .setColor(0xFF12352F.toInt())
            .setContentTitle("Observator Slănic ți-a trimis o întrebare")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            // Persist only after a successful post so a denied notification can retry later.
            val next = (seen(context) + fresh).toList().takeLast(200).toSet()
            prefs(context).edit().putStringSet(KEY_SEEN, next).apply()
        } catch (_: SecurityException) {
            // Permission revoked between check and post - swallow; not fatal.
        }
    }

    /** True when we're allowed to post a notification right now. */
    fun canNotify(context: Context): Boolean {
        // Below API 33, posting needs no runtime permission.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        // Notifications can still be switched off in system settings while the permission is
        // granted.
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** True on API 33+ while the permission is missing and we haven't asked yet. */
    fun shouldAskPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED &&
            !prefs(context).getBoolean(KEY_ASKED_PERMISSION, false)

    /** Mark that we've already prompted, so we never nag again. */
    fun markPermissionAsked(context: Context) {
        // Stored only here; clear() leaves it set, so the prompt is not shown again.
        prefs(context).edit().putBoolean(KEY_ASKED_PERMISSION, true).apply()
    }

    /** Forgets the announced ids and removes the notification. */
    fun clear(context: Context) {
        // After this, every still-open question notifies again on the next poll.
        prefs(context).edit().remove(KEY_SEEN).apply()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
