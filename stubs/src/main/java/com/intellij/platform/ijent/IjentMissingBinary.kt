// Stand-in for the host's ijent API: no agent binary for the platform.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform

class IjentMissingBinary(val platform: EelPlatform, message: String) : Exception(message)
