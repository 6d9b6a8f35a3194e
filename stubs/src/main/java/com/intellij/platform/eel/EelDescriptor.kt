// Stand-in for the host's eel API: names a machine (local, a container, ...) that eel calls reach.
package com.intellij.platform.eel

interface EelDescriptor {
  val osFamily: EelOsFamily
  /** The machine's name for people. */
  val name: String get() = toString()
}
