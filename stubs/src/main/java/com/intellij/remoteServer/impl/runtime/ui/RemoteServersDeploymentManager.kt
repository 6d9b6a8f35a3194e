// Stand-in for the IDE platform's remote-servers view pieces: the message panel shown for a server node.
package com.intellij.remoteServer.impl.runtime.ui

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object RemoteServersDeploymentManager {
  class MessagePanel {
    private val label = JLabel()
    val component: JComponent = JPanel(BorderLayout()).apply { add(label, BorderLayout.NORTH) }

    fun setEmptyText(text: String) {
      label.text = text
    }

    fun removeAll() {
      component.removeAll()
      component.add(label, BorderLayout.NORTH)
    }

    fun add(child: JComponent) {
      component.add(child, BorderLayout.CENTER)
    }
  }

  @JvmStatic
  fun createMessagePanel(): MessagePanel = MessagePanel()
}
