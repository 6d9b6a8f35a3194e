/*
 * Adapts the configurable's edited display name into an observable property for the name field.
 * get and set go straight to myDisplayName. Each afterChange listener is wrapped and added to
 * myNameChangeListeners, and it receives the current name whenever those listeners fire.
 */
package com.intellij.docker.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableMutableProperty

/** The name field's property: the configurable's edited name, observed through its name-change listeners. */
internal class DockerNamedConnectionConfigurableCreateOptionsPanelClosure1x1x1(
  private val configurable: DockerNamedConnectionConfigurable,
) : ObservableMutableProperty<String> {
  override fun get(): String = configurable.myDisplayName
  override fun set(value: String) { configurable.myDisplayName = value }
  override fun afterChange(listener: (String) -> Unit) { configurable.myNameChangeListeners.add { listener(get()) } }
  /**
   * The disposable is not used, so this registers the listener exactly as the one-argument
   * overload does.
   */
  override fun afterChange(parentDisposable: Disposable?, listener: (String) -> Unit) = afterChange(listener)
}
