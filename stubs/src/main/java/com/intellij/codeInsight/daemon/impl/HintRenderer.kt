// Stand-in for the IDE platform's HintRenderer: an inlay that draws a short text (the host prints it).
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes

open class HintRenderer(var text: String?) : EditorCustomElementRenderer {
  open fun getTextAttributes(editor: Editor): TextAttributes? = TextAttributes()

  /**
   * Seven pixels per character; the platform measures the text with the editor font.
   */
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = (text?.length ?: 0) * 7
}
