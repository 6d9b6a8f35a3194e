// Stand-in for the host's eel API: the OS family and architecture of a machine.
package com.intellij.platform.eel

sealed class EelPlatform {
  abstract val arch: Arch

  enum class Arch { X86_64, ARM_64, UNKNOWN }

  sealed class Posix : EelPlatform()
  data class Linux(override val arch: Arch) : Posix()
  data class Darwin(override val arch: Arch) : Posix()
  data class FreeBSD(override val arch: Arch) : Posix()
  data class Windows(override val arch: Arch) : EelPlatform()

  companion object {
    /** From an OS and architecture as images name them ("linux", "amd64"); null when unknown. */
    fun getFor(os: String, arch: String): EelPlatform? {
      val a = when (arch.lowercase()) {
        "amd64", "x86_64", "x64" -> Arch.X86_64
        "arm64", "aarch64" -> Arch.ARM_64
        else -> return null
      }
      return when (os.lowercase()) {
        "linux" -> Linux(a)
        "darwin" -> Darwin(a)
        "freebsd" -> FreeBSD(a)
        "windows" -> Windows(a)
        else -> null
      }
    }
  }
}

fun EelPlatform.getOsName(): String = when (this) {
  is EelPlatform.Linux -> "linux"
  is EelPlatform.Darwin -> "mac"
  is EelPlatform.FreeBSD -> "freebsd"
  is EelPlatform.Windows -> "windows"
}

val EelPlatform.isArm64: Boolean get() = arch == EelPlatform.Arch.ARM_64
val EelPlatform.isX86_64: Boolean get() = arch == EelPlatform.Arch.X86_64
val EelPlatform.isLinux: Boolean get() = this is EelPlatform.Linux
val EelPlatform.isMac: Boolean get() = this is EelPlatform.Darwin
val EelPlatform.isWindows: Boolean get() = this is EelPlatform.Windows
