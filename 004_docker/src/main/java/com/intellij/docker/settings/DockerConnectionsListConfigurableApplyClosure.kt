/*
 * Turns the list configurable's isInitialized check into a predicate over named configurables,
 * selecting those counted as initialized.
 */
package com.intellij.docker.settings

import com.intellij.openapi.ui.NamedConfigurable

internal class DockerConnectionsListConfigurableApplyClosure(private val receiver: DockerConnectionsListConfigurable) : (NamedConfigurable<*>) -> Boolean {
  override fun invoke(configurable: NamedConfigurable<*>): Boolean {
    return receiver.isInitialized(configurable)
  }
}
