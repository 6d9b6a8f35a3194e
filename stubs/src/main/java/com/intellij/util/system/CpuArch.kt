// Stand-in for the IDE platform's CpuArch: the architectures the agent is built for.
package com.intellij.util.system

enum class CpuArch {
  X86_64, ARM64, OTHER;

  companion object {
    @JvmStatic fun fromString(arch: String?): CpuArch = when (arch?.lowercase()) {
      "x86_64", "amd64" -> X86_64
      "aarch64", "arm64" -> ARM64
      else -> OTHER
    }

    @JvmField val CURRENT: CpuArch = fromString(System.getProperty("os.arch"))
    @JvmStatic fun isArm64(): Boolean = CURRENT == ARM64
    @JvmStatic fun isIntel64(): Boolean = CURRENT == X86_64
  }
}
