// Stand-in for the IDE platform's remote-servers framework: a server's configuration bean.
package com.intellij.remoteServer.configuration

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializerUtil

abstract class ServerConfiguration {
  open fun isVisibleInProject(project: Project?): Boolean = true
}

/** A configuration that is its own state: saving reads its bean properties, loading copies them in. */
abstract class ServerConfigurationBase<Self : ServerConfigurationBase<Self>> : ServerConfiguration(), PersistentStateComponent<Self> {
  @Suppress("UNCHECKED_CAST")
  override fun getState(): Self = this as Self

  override fun loadState(state: Self) = XmlSerializerUtil.copyBean(state, this)
}
