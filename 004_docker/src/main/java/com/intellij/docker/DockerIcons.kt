/*
 * Holds the plug-in's icons as static fields that Java can read directly. Each one is an empty
 * 16-pixel icon, so nodes and actions keep their usual spacing but draw nothing.
 */
package com.intellij.docker

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

/** The plug-in's icons; blank placeholders until the images are drawn. */
object DockerIcons {
  /**
   * EmptyIcon.create(16) gives a transparent 16 by 16 square.
   */
  @JvmField val Docker: Icon = EmptyIcon.create(16)
  @JvmField val DockerFile: Icon = EmptyIcon.create(16)
  @JvmField val DockerComposeFile: Icon = EmptyIcon.create(16)
  @JvmField val DockerComposeScaledServiceStopped: Icon = EmptyIcon.create(16)
  @JvmField val ContainersList: Icon = EmptyIcon.create(16)
  @JvmField val ImagesList: Icon = EmptyIcon.create(16)
  @JvmField val DevContainers: Icon = EmptyIcon.create(16)
  @JvmField val SingleImage: Icon = EmptyIcon.create(16)
  @JvmField val SingleRunningContainer: Icon = EmptyIcon.create(16)
  @JvmField val SingleStoppedContainer: Icon = EmptyIcon.create(16)
  @JvmField val Network: Icon = EmptyIcon.create(16)
  @JvmField val Volume: Icon = EmptyIcon.create(16)
  @JvmField val PullImage: Icon = EmptyIcon.create(16)
  @JvmField val PushImage: Icon = EmptyIcon.create(16)
  // The same images under the numbered names some callers use.
  @JvmField val DockerFile_1: Icon = DockerFile
  @JvmField val ImagesList_2: Icon = ImagesList
  @JvmField val ContainersList_3: Icon = ContainersList
}
