// Stand-in for the IDE platform's remote-servers framework: the settings of one deployment (a run configuration's
// part), saved as its bean properties and checked before a run.
package com.intellij.remoteServer.configuration.deployment

import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.xmlb.XmlSerializerUtil

abstract class DeploymentConfiguration {
  @Throws(RuntimeConfigurationException::class)
  abstract fun checkConfiguration(server: RemoteServer<*>?, deploymentSource: DeploymentSource?, project: Project?)
}

abstract class DeploymentConfigurationBase<Self : DeploymentConfigurationBase<Self>> : DeploymentConfiguration(), PersistentStateComponent<Self> {
  @Suppress("UNCHECKED_CAST")
  override fun getState(): Self = this as Self

  override fun loadState(state: Self) = XmlSerializerUtil.copyBean(state, this)

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration(server: RemoteServer<*>?, deploymentSource: DeploymentSource?, project: Project?) {}
}
