// Stand-in for the IDE platform's Disposable (the host's API, not this plug-in's code).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()

  interface Parent : Disposable {
    fun beforeTreeDispose()
  }
}
