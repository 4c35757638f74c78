/*
 * Builds the progress notifications that the module posts, first creating their low-importance
 * channel on Android O and later. buildProgressNotification calls ensurePrintProgressChannel on
 * every build, and a module-level flag limits the channel setup to one run. It then picks an icon
 * and, if the app has a launch activity, a tap intent that opens it.
 */
package com.gartelor.printNotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

const val PRINT_PROGRESS_CHANNEL_ID = "print_progress"

// Offset added to a printer id to form its progress notification id.
const val NOTIFICATION_ID_BASE = 90_000

/**
 * For example, printer 3 maps to notification id 90003.
 */
fun notificationIdFor(printerId: Int): Int = NOTIFICATION_ID_BASE + printerId

private var channelCreated = false

fun ensurePrintProgressChannel(context: Context) {
    if (channelCreated) return
    // Notification channels do not exist before API 26, so nothing is created there; the flag
    // stays false and this check simply repeats.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val nm = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
        PRINT_PROGRESS_CHANNEL_ID,
        "Print Progress",
        NotificationManager.IMPORTANCE_LOW,
    ).apply {
        description = "Ongoing print progress updates"
        setShowBadge(false)
    }
    nm?.createNotificationChannel(channel)
    channelCreated = true
}

fun buildProgressNotification(
    context: Context,
    title: String,
    message: String,
    progress: Int,
    indeterminate: Boolean,
): Notification {
    ensurePrintProgressChannel(context)

    val builder = NotificationCompat.Builder(context, PRINT_PROGRESS_CHANNEL_ID)
        .setSmallIcon(resolveSmallIconResId(context))
        .setContentTitle(title)
        .setContentText(message)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setProgress(100, progress.coerceIn(0, 100), indeterminate)

    resolveContentIntent(context)?.let(builder::setContentIntent)
    return builder.build()
}

private fun resolveContentIntent(context: Context): PendingIntent? {
    val intent = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?: return null

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
    return PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

private fun resolveSmallIconResId(context: Context): Int {
    val notificationIcon = context.resources.getIdentifier(
        "notification_icon",
        "drawable",
        context.packageName,
    )

    // getIdentifier returns 0 when no drawable named notification_icon exists, so the app's own
    // icon is used instead.
    return if (notificationIcon != 0) {
        notificationIcon
    } else {
        context.applicationInfo.icon
    }
}
