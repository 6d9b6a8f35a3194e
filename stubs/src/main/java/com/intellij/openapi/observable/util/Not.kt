// Stand-in for the IDE platform's observable boolean helpers.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty

/** A read-only view that is true when this property is false. */
fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> {
  val source = this
  return object : ObservableProperty<Boolean> {
    override fun get(): Boolean = !source.get()
    override fun afterChange(listener: (Boolean) -> Unit) = source.afterChange { listener(!it) }
    override fun afterChange(parentDisposable: Disposable?, listener: (Boolean) -> Unit) = source.afterChange(parentDisposable) { listener(!it) }
  }
}
