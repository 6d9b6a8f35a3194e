// Stand-in for the IDE platform's BaseState: a settings state whose properties are declared with defaults.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  protected fun property(defaultValue: Boolean): ReadWriteProperty<Any, Boolean> = object : ReadWriteProperty<Any, Boolean> {
    private var value = defaultValue
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = value
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
      this.value = value
    }
  }
}
