// Stand-in for the IDE platform's console content types: how a piece of console text is shown (the console host
// prints them all the same).
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key

class ConsoleViewContentType(val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT")

    @JvmStatic
    fun getConsoleViewType(processOutputType: Key<*>): ConsoleViewContentType = when (processOutputType) {
      ProcessOutputTypes.STDERR -> ERROR_OUTPUT
      ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
      else -> NORMAL_OUTPUT
    }
  }
}
