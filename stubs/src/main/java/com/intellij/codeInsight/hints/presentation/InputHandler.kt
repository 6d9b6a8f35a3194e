// Stand-in for the IDE platform's InputHandler: mouse input on an inlay.
package com.intellij.codeInsight.hints.presentation

import java.awt.Point
import java.awt.event.MouseEvent

interface InputHandler {
  fun mouseClicked(event: MouseEvent, translated: Point) {}
  fun mouseMoved(event: MouseEvent, translated: Point) {}
  fun mouseExited() {}
}
