// Stand-in for the IDE platform's typed client properties of Swing components.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Component
import javax.swing.JComponent

object ClientProperty {
  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: Component?, key: Key<T>): T? = (component as? JComponent)?.getClientProperty(key) as T?

  @JvmStatic
  fun isTrue(component: Component?, key: Key<Boolean>): Boolean = get(component, key) == true
}
