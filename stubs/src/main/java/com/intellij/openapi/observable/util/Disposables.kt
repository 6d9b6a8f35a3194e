// Stand-in for the IDE platform's observable helpers on disposables.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.whenDisposed(listener: () -> Unit) {
  Disposer.register(this) { listener() }
}

fun Disposable.whenDisposed(parentDisposable: Disposable, listener: () -> Unit) {
  // parentDisposable is ignored here; the platform removes the listener when it is disposed.
  Disposer.register(this) { listener() }
}
