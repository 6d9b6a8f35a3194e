/*
 * Makes the first character an uppercase drive letter: "c/x" becomes "C:/x".
 */
package com.intellij.docker.ijent

internal fun convertToWindowsPath(path: String) =
  path.substring(0, 1).uppercase() + ":" + path.substring(1, path.length)
