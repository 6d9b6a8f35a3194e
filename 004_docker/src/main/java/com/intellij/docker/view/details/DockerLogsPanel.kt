package com.intellij.docker.view.details

import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import java.awt.BorderLayout
import javax.swing.JPanel

/** The body of a log or terminal tab: the component of the logging handler attached last. */
class DockerLogsPanel {
  val mainPanel: JPanel = JPanel(BorderLayout())

  fun setLoggingHandler(loggingHandler: LoggingHandlerBase) {
    // At most one handler's component is shown, so the previous one is removed first.
    mainPanel.removeAll()
    mainPanel.add(loggingHandler.component, BorderLayout.CENTER)
    // Revalidate and repaint so the swapped child shows on a panel already on screen.
    mainPanel.revalidate()
    mainPanel.repaint()
  }
}
