// Stand-in for the IDE platform's ANSI decoder: escape sequences are dropped; the text keeps its output kind.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class AnsiEscapeDecoder {
  fun interface ColoredTextAcceptor {
    fun coloredTextAvailable(text: String, attributes: Key<*>)
  }

  fun escapeText(text: String, outputType: Key<*>, textAcceptor: ColoredTextAcceptor) {
    val plain = ESCAPE.replace(text, "")
    if (plain.isNotEmpty()) textAcceptor.coloredTextAvailable(plain, outputType)
  }

  private companion object {
    val ESCAPE = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B[@-Z\\\\-_]")
  }
}
