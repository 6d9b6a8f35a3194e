/*
 * Common contract for Docker-backed Eel descriptors. Each one exposes a container identifier, a
 * root path string and an optional endpoint, and always reports the Posix OS family. Because the
 * interface is sealed, its implementations must sit in the same module and package.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.EelDescriptorWithIsolatedWorkspace
import com.intellij.platform.eel.EelDescriptorWithSshForwardingEnabled
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import java.nio.file.Path
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed interface DockerEelDescriptor : EelDescriptorWithoutNativeFileChooserSupport,
                                       EelPathBoundDescriptor,
                                       EelDescriptorWithIsolatedWorkspace,
                                       EelDescriptorWithSshForwardingEnabled {
  val containerIdentifier: DockerEelPathFormat.ContainerIdentifier
  val rootPathString: String
  val endpoint: String?
  override val name: String

  override val osFamily: EelOsFamily get() = EelOsFamily.Posix
  /**
   * Parsed anew on every access. Path.of throws InvalidPathException when the string is not a
   * valid path for the default file system.
   */
  override val rootPath: Path get() = Path.of(rootPathString)

  /**
   * Returns the rootPath of this descriptor without its path format prefix
   */
  val identityKey: String
}
