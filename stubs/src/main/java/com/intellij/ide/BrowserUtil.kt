// Stand-in for the IDE platform's browser launcher: the URL is printed.
package com.intellij.ide

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) {
    // Only prints the URL; the platform opens it in a browser.
    println("[browse] $url")
  }
}
