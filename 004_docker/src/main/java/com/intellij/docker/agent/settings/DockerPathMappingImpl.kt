package com.intellij.docker.agent.settings

/** A folder of the engine's virtual machine and the local folder it shows. */
class DockerPathMappingImpl() {
  var virtualMachinePath: String? = null
  var localPath: String? = null

  constructor(virtualMachinePath: String?, localPath: String?) : this() {
    this.virtualMachinePath = virtualMachinePath
    this.localPath = localPath
  }

  /**
   * The copy gets the same two path strings but is a separate object. Setting a path on the copy
   * leaves the source unchanged.
   */
  constructor(other: DockerPathMappingImpl) : this(other.virtualMachinePath, other.localPath)

  /**
   * Equal when both paths match, with null matching null, in line with hashCode.
   */
  override fun equals(other: Any?): Boolean =
    other is DockerPathMappingImpl && other.virtualMachinePath == virtualMachinePath && other.localPath == localPath

  /**
   * Kotlin's hashCode on a null String is 0, so a mapping with both paths null hashes to 0.
   */
  override fun hashCode(): Int = virtualMachinePath.hashCode() * 31 + localPath.hashCode()

  companion object {
    /** Docker Desktop for macOS shares /Users under the same path. */
    @JvmStatic
    fun createMacDefaults(): DockerPathMappingImpl = DockerPathMappingImpl("/Users", "/Users")

    /** Docker on Windows sees C:\Users as /c/Users. */
    @JvmStatic
    fun createWinDefaults(): DockerPathMappingImpl = DockerPathMappingImpl("/c/Users", "C:\\Users")
  }
}
