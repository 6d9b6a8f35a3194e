// Stand-in for the host's eel descriptor kinds: markers a descriptor may carry.
package com.intellij.platform.eel

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor
interface EelDescriptorWithIsolatedWorkspace : EelDescriptor
interface EelDescriptorWithSshForwardingEnabled : EelDescriptor
