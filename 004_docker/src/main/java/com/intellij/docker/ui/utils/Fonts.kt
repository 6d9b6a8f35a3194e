package com.intellij.docker.ui.utils

import com.intellij.ui.dsl.builder.Cell
import java.awt.Font
import javax.swing.JComponent

/** The cell's component in the font of a third-level heading: bold, a little larger than the text around it. */
fun <T : JComponent> withH3Font(cell: Cell<T>): Cell<T> = cell.applyToComponent { font = font.deriveFont(Font.BOLD, font.size2D + 2f) }
