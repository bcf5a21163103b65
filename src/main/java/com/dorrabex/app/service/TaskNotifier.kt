/*
 * Posts a notification for a submitted task on a default-importance "tasks" channel, and tapping
 * it opens TasksActivity. The channel is created before every post. One shared PendingIntent is
 * built with request code 0, and each post is keyed by its title's hash.
 */
package com.dorrabex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dorrabex.app.ui.tasks.TasksActivity

/** Posts the "task submitted" notification; tapping it opens the task list. */
object TaskNotifier {

    private const val CHANNEL_ID = "tasks"

    fun notifyTaskSubmitted(context: Context, title: String) {
        // Without a NotificationManager the call returns silently and nothing is posted.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run before every post.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Tasks", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent. CLEAR_TOP brings an existing TasksActivity forward rather than stacking a
        // new one.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, TasksActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Auto-cancel removes the notification once tapped. Because the notify id below is
        // title.hashCode(), two tasks with the same title share one slot, and the later one
        // replaces the earlier.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_agenda)
            .setContentTitle("Task done")
            .setContentText("\"$title\" is waiting for approval.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // One notification per task title, so a second submitted task does not replace the first.
        nm.notify(title.hashCode(), notification)
    }
}
