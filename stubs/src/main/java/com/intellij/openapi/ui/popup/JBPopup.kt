// Stand-in for the IDE platform's popups: a JBPopup is shown at a point and disposed when closed.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.event.ListSelectionListener

interface JBPopup : Disposable {
  val isVisible: Boolean
  val isDisposed: Boolean
  val size: Dimension
  val content: JComponent
  fun show(point: RelativePoint)
  fun cancel()
  fun setRequestFocus(requestFocus: Boolean)
  /**
   * The data context is ignored, so the popup goes to its content's origin rather than a
   * platform-computed spot.
   */
  fun showInBestPositionFor(dataContext: com.intellij.openapi.actionSystem.DataContext) = show(RelativePoint(content, java.awt.Point()))
  fun showInCenterOf(component: java.awt.Component) = show(RelativePoint(component, java.awt.Point(component.width / 2, component.height / 2)))
  fun showCenteredInCurrentWindow(project: com.intellij.openapi.project.Project) = show(RelativePoint(content, java.awt.Point()))
}

interface ListPopup : JBPopup {
  fun addListSelectionListener(listener: ListSelectionListener)
}
