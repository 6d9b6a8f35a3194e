// Stand-in for the IDE platform's balloons: showing one prints the texts of its content on the console.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import host.ConsoleIO
import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel

class Balloon internal constructor(private val content: JComponent) {
  enum class Position { below, above, atLeft, atRight }

  var isShown: Boolean = false
    private set

  /**
   * The target and position are ignored in this stub, which prints the content's label texts
   * instead of showing a balloon.
   */
  fun show(target: RelativePoint?, position: Position) {
    isShown = true
    ConsoleIO.out.println("[balloon] " + texts(content).joinToString(""))
  }

  fun hide() {
    isShown = false
  }

  private fun texts(c: Component): List<String> = when (c) {
    is JLabel -> listOfNotNull(c.text)
    is Container -> c.components.flatMap { texts(it) }
    else -> emptyList()
  }
}

class BalloonBuilder internal constructor(private val content: JComponent) {
  fun setFillColor(color: Color): BalloonBuilder = this

  fun createBalloon(): Balloon = Balloon(content)
}
