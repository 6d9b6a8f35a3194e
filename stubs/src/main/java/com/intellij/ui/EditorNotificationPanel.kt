// Stand-in for the IDE platform's editor notification panel: only its status kinds.
package com.intellij.ui

import javax.swing.JPanel

open class EditorNotificationPanel : JPanel() {
  enum class Status { Info, Success, Warning, Error, Promo }
}
