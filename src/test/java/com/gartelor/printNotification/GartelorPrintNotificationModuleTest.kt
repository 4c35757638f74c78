/*
 * Checks the print-progress notification module against Robolectric's recording
 * NotificationManager. Each test calls showProgress or cancelProgress through the module
 * definition and reads back what was posted. The notification id is 90000 plus the printer number,
 * and progress is clamped to 100. A repeat call for one printer replaces its notification,
 * cancelling removes only that printer's, and nothing is posted while notifications are disabled.
 */
package com.gartelor.printNotification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GartelorPrintNotificationModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  /**
   * Robolectric gives each test a new application, so each test starts with its own module and an
   * empty manager.
   */
  private val module: ModuleDefinitionData =
    GartelorPrintNotificationModule().apply { appContext = AppContext(context) }.definition()

  @Test
  fun showProgressPostsTheOngoingNotificationWithProgressClamped() {
    // 150 becomes 100 in EXTRA_PROGRESS.
    module.call("showProgress", 7, "Printing", "Layer 3 of 80", 150, false)

    val notification = manager.getNotification(null, 90007)
    assertEquals("print_progress", notification.channelId)
    assertEquals("Printing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Layer 3 of 80", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS))
    // Ongoing, so the user cannot swipe it away.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  @Test
  fun showProgressPostsNothingWhenNotificationsAreOff() {
    manager.setNotificationsEnabled(false)
    module.call("showProgress", 7, "Printing", "Layer 3 of 80", 10, false)

    assertEquals(0, manager.size())
  }

  @Test
  fun showProgressReplacesThatPrintersNotificationOnly() {
    module.call("showProgress", 7, "Printing", "Layer 3 of 80", 10, false)
    module.call("showProgress", 8, "Other", "Heating", 0, true)
    module.call("showProgress", 7, "Printing", "Layer 4 of 80", 20, false)

    // Printer 7's second call replaced its first, leaving two notifications, not three.
    assertEquals(2, manager.size())
    assertEquals(20, manager.getNotification(null, 90007).extras.getInt(Notification.EXTRA_PROGRESS))
    assertTrue(manager.getNotification(null, 90008).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
  }

  @Test
  fun cancelProgressRemovesThatPrintersNotificationOnly() {
    module.call("showProgress", 7, "Printing", "Layer 3 of 80", 10, false)
    module.call("showProgress", 8, "Other", "Heating", 0, true)
    module.call("cancelProgress", 7)

    assertNull(manager.getNotification(null, 90007))
    assertEquals("Other", manager.getNotification(null, 90008).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
  }
}
