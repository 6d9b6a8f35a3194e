// Stand-in for the IDE platform's simple key/value settings, kept by the console host's settings store.
package com.intellij.ide.util

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
@State(name = "PropertiesComponent")
class PropertiesComponent : PersistentStateComponent<PropertiesComponent.Values> {
  class Values {
    var values: MutableMap<String, String> = ConcurrentHashMap()
  }

  private var state = Values()

  override fun getState(): Values = state
  override fun loadState(state: Values) {
    this.state = state
  }

  fun isValueSet(name: String): Boolean = state.values.containsKey(name)
  fun getValue(name: String): String? = state.values[name]
  fun getValue(name: String, defaultValue: String): String = state.values[name] ?: defaultValue
  fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = state.values[name]?.toBoolean() ?: defaultValue
  fun setValue(name: String, value: String?) {
    if (value == null) state.values.remove(name) else state.values[name] = value
  }
  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())
  fun unsetValue(name: String) = setValue(name, null)

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = service()
  }
}
