package com.intellij.docker.settings

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The edited connection name: starts as the server's name, and tells the name-change listeners of each new value. */
internal class DockerNamedConnectionConfigurableSpecialInlinedObservableClosure(
  private var value: String,
  private val configurable: DockerNamedConnectionConfigurable,
) : ReadWriteProperty<Any?, String> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): String = value

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
    // An equal value fires nothing, so listeners are told only of real changes.
    if (this.value == value) return
    this.value = value
    // Iterates a copy, so a listener that adds or removes listeners does not disturb the loop.
    configurable.myNameChangeListeners.toList().forEach { it() }
  }
}
