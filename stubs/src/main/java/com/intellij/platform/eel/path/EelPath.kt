// Stand-in for the host's eel API: an absolute path on an eel machine.
package com.intellij.platform.eel.path

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelOsFamily

class EelPath private constructor(val descriptor: EelDescriptor, private val path: String) {
  val fileName: String get() = path.trimEnd('/', '\\').substringAfterLast(if (descriptor.osFamily == EelOsFamily.Windows) '\\' else '/')

  /** The folder holding this path; null for a root. */
  val parent: EelPath?
    get() {
      val sep = if (descriptor.osFamily == EelOsFamily.Windows) '\\' else '/'
      val trimmed = path.trimEnd('/', '\\')
      val index = trimmed.lastIndexOf(sep)
      return if (index < 0 || trimmed.isEmpty()) null else EelPath(descriptor, if (index == 0) "/" else trimmed.substring(0, index))
    }

  fun resolve(relative: String): EelPath =
    if (relative.isEmpty()) this else EelPath(descriptor, path.trimEnd('/', '\\') + (if (descriptor.osFamily == EelOsFamily.Windows) "\\" else "/") + relative)

  /** Whether this path is [other] or lies under it, on the same machine. */
  fun startsWith(other: EelPath): Boolean {
    val sep = if (descriptor.osFamily == EelOsFamily.Windows) "\\" else "/"
    return descriptor == other.descriptor && (path == other.path || path.startsWith(other.path.trimEnd('/', '\\') + sep))
  }

  override fun toString(): String = path
  override fun equals(other: Any?): Boolean = other is EelPath && other.descriptor == descriptor && other.path == path
  override fun hashCode(): Int = path.hashCode()

  companion object {
    @JvmStatic
    fun parse(raw: String, descriptor: EelDescriptor): EelPath {
      val absolute = when (descriptor.osFamily) {
        EelOsFamily.Posix -> raw.startsWith("/")
        EelOsFamily.Windows -> Regex("^[A-Za-z]:\\\\.*|^\\\\\\\\.*").matches(raw)
      }
      if (!absolute) throw EelPathException(raw, "Not an absolute path")
      return EelPath(descriptor, raw)
    }
  }
}

class EelPathException(val raw: String, reason: String) : RuntimeException("$reason: $raw")
