/*
 * Exposes two JavaScript-callable functions to an Expo app that post or remove one progress
 * notification per printer. Both take the id from notificationIdFor, so repeated showProgress
 * calls with one printerId replace the same notification, and cancelProgress with that printerId
 * removes it.
 */
package com.gartelor.printNotification

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GartelorPrintNotificationModule : Module() {
    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    override fun definition() = ModuleDefinition {
        Name("GartelorPrintNotification")

        Function("showProgress") { printerId: Int, title: String, message: String, progress: Int, indeterminate: Boolean ->
            val nm = NotificationManagerCompat.from(context)
            // If the user has disabled notifications, the update is dropped without error.
            if (nm.areNotificationsEnabled()) {
                val notification = buildProgressNotification(context, title, message, progress, indeterminate)
                nm.notify(null, notificationIdFor(printerId), notification)
            }
            Unit
        }

        Function("cancelProgress") { printerId: Int ->
            val nm = NotificationManagerCompat.from(context)
            nm.cancel(null, notificationIdFor(printerId))
            Unit
        }
    }
}
