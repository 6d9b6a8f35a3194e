// Stand-in for the host's eel API: the OS family of a machine.
package com.intellij.platform.eel

enum class EelOsFamily { Posix, Windows }

val EelOsFamily.isPosix: Boolean get() = this == EelOsFamily.Posix
