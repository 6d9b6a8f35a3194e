package com.intellij.docker.settings

import com.intellij.docker.DockerIcons
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.Icon

/**
 * A tool that runs a Docker-compatible engine (Docker, Podman, Colima, Minikube): the first choice when a connection
 * is added; each connection configurator says which tool it belongs to.
 */
interface ContainerManagementTool {
  /**
   * A fixed string, unlike the name, which is read from the bundle on every access.
   */
  val id: String
  val name: String
  val icon: Icon

  /** A tool whose support is still in beta; its add action carries a badge. */
  interface Beta : ContainerManagementTool

  companion object {
    /**
     * Tools register as extensions under this name; the lookups below need each tool class
     * registered here.
     */
    val EP_NAME: ExtensionPointName<ContainerManagementTool> = ExtensionPointName("com.intellij.docker.containerManagementTool")
  }
}

class PodmanTool : ContainerManagementTool {
  override val id: String = "podman"
  override val name: String get() = DockerBundle.message("Podman.tool.name")
  /**
   * Each of these tools shows the Docker icon.
   */
  override val icon: Icon get() = DockerIcons.Docker
}

class ColimaTool : ContainerManagementTool {
  override val id: String = "colima"
  override val name: String get() = DockerBundle.message("Colima.tool.name")
  override val icon: Icon get() = DockerIcons.Docker
}

class MinikubeTool : ContainerManagementTool {
  override val id: String = "minikube"
  override val name: String get() = DockerBundle.message("Minikube.tool.name")
  override val icon: Icon get() = DockerIcons.Docker
}

/**
 * Each getter searches the extension point anew and throws if that tool class is not registered.
 */
val dockerTool: ContainerManagementTool get() = ContainerManagementTool.EP_NAME.findExtensionOrFail(DockerTool::class.java)
val podmanTool: ContainerManagementTool get() = ContainerManagementTool.EP_NAME.findExtensionOrFail(PodmanTool::class.java)
val colimaTool: ContainerManagementTool get() = ContainerManagementTool.EP_NAME.findExtensionOrFail(ColimaTool::class.java)
val minikubeTool: ContainerManagementTool get() = ContainerManagementTool.EP_NAME.findExtensionOrFail(MinikubeTool::class.java)
