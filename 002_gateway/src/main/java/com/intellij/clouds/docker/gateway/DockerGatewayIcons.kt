/*
 * Declares the connector's icons as empty placeholders, 16 and 64 pixels square.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

/** The connector's icons (blank placeholders). */
object DockerGatewayIcons {
  @JvmField val DevContainers: Icon = EmptyIcon.create(16)
  @JvmField val DevContainers_64x64: Icon = EmptyIcon.create(64)
}
