// Stand-in for the IDE platform's inline banner: a panel with a status and a message.
package com.intellij.ui

import javax.swing.JPanel

open class InlineBannerBase(val status: EditorNotificationPanel.Status, val gap: Int, var message: String) : JPanel()
