/*
 * Wraps the list configurable's isInitialized check as a predicate on named configurables, keeping
 * that configurable as its receiver.
 */
package com.intellij.docker.settings

import com.intellij.openapi.ui.NamedConfigurable

internal class DockerConnectionsListConfigurableIsModifiedInitializedServersClosure(private val receiver: DockerConnectionsListConfigurable) : (NamedConfigurable<*>) -> Boolean {
  override fun invoke(configurable: NamedConfigurable<*>): Boolean {
    return receiver.isInitialized(configurable)
  }
}
