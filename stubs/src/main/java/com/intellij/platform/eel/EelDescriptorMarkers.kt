// Stand-in for the host's eel descriptor kinds: markers a descriptor may carry, and one bound to a root path.
package com.intellij.platform.eel

import java.nio.file.Path

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor
interface EelDescriptorWithIsolatedWorkspace : EelDescriptor
interface EelDescriptorWithSshForwardingEnabled : EelDescriptor
interface EelPathBoundDescriptor : EelDescriptor {
  val rootPath: Path
}
