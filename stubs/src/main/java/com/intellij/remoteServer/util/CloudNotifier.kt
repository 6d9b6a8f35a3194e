// Stand-in for the IDE platform's remote-servers framework notifier: messages are printed as notifications.
package com.intellij.remoteServer.util

import com.intellij.openapi.ui.MessageType

class CloudNotifier(private val notificationDisplayId: String) {
  fun showMessage(message: String?, messageType: MessageType) {
    println("[notification $messageType] $notificationDisplayId: $message")
  }
}
