// Stand-in for the IDE platform's OpenSourceUtil: each navigatable is navigated to (a file position opens the editor there).
package com.intellij.util

import com.intellij.pom.Navigatable

object OpenSourceUtil {
  @JvmStatic
  fun navigate(requestFocus: Boolean, tryNotToScroll: Boolean, navigatables: Iterable<Navigatable>) {
    // tryNotToScroll is ignored in this stub; the platform's navigation tries not to scroll the
    // editor when it is set.
    for (navigatable in navigatables) navigatable.navigate(requestFocus)
  }
}
