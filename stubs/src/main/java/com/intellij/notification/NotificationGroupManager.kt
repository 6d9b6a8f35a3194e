// Stand-in for the IDE platform's NotificationGroupManager: groups by id (all shown as balloons on the console).
package com.intellij.notification

class NotificationGroupManager {
  /**
   * Any id gives a fresh balloon group here, while the platform returns the group registered under
   * that id.
   */
  fun getNotificationGroup(groupId: String): NotificationGroup = NotificationGroup(groupId, NotificationDisplayType.BALLOON, true)

  companion object {
    private val instance = NotificationGroupManager()
    @JvmStatic fun getInstance(): NotificationGroupManager = instance
  }
}
