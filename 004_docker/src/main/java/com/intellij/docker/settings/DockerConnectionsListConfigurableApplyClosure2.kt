/*
 * Stateless singleton predicate that is true for a named configurable whose settings are modified.
 */
package com.intellij.docker.settings

import com.intellij.openapi.ui.NamedConfigurable

internal object DockerConnectionsListConfigurableApplyClosure2 : (NamedConfigurable<*>) -> Boolean {
  override fun invoke(configurable: NamedConfigurable<*>): Boolean = configurable.isModified
}
