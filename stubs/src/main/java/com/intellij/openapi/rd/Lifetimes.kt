// Stand-in for the IDE platform's bridges between disposables and the rd framework's lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "createNestedDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  onTermination { Disposer.dispose(disposable) }
  return disposable
}

/** A lifetime that ends when the disposable is disposed. */
fun createLifetime(disposable: Disposable): Lifetime {
  val definition: LifetimeDefinition = Lifetime.Eternal.createNested()
  Disposer.register(disposable) { definition.terminate() }
  return definition
}
