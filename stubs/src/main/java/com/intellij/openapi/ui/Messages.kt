// Stand-in for the IDE platform's Messages: the console host prints the dialog.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic fun showErrorDialog(message: String, title: String) {
    println("[dialog] $title: $message")
  }
}
