// Stand-in for the IDE platform's OpenSourceUtil: files are opened in the editor (which prints them).
package com.intellij.util

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable

object OpenSourceUtil {
  @JvmStatic
  fun navigate(requestFocus: Boolean, tryNotToScroll: Boolean, navigatables: Iterable<Navigatable>) {
    for (navigatable in navigatables) {
      if (navigatable is OpenFileDescriptor) FileEditorManager.getInstance(navigatable.project).openFile(navigatable.file, requestFocus)
      else navigatable.navigate(requestFocus)
    }
  }
}
