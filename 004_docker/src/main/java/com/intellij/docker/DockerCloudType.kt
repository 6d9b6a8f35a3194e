package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerConnectionConfigurable
import com.intellij.remoteServer.RemoteServerConfigurable
import com.intellij.remoteServer.ServerType
import javax.swing.Icon

/** The Docker connection type of the remote-servers framework: its connections are [DockerCloudConfiguration]s. */
class DockerCloudType : ServerType<DockerCloudConfiguration>("docker") {
  override fun getPresentableName(): String = DockerBundle.message("DockerCloudType.presentable.name")

  override fun getIcon(): Icon = DockerIcons.Docker

  override fun createDefaultConfiguration(): DockerCloudConfiguration = DockerCloudConfiguration.createDefault()

  override fun createServerConfigurable(configuration: DockerCloudConfiguration): RemoteServerConfigurable =
    DockerConnectionConfigurable(null, configuration, null)

  override fun getHelpTopic(): String = "reference.settings.docker"

  companion object {
    @JvmStatic
    fun getInstance(): DockerCloudType = EP_NAME.extensionList.filterIsInstance<DockerCloudType>().first()
  }
}
