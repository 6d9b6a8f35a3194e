// Stand-in for the IDE platform's help: the topic is printed.
package com.intellij.openapi.help

open class HelpManager {
  open fun invokeHelp(helpId: String?) {
    println("[help] $helpId")
  }

  companion object {
    private val INSTANCE = HelpManager()

    @JvmStatic
    fun getInstance(): HelpManager = INSTANCE
  }
}
