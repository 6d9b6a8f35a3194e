// Stand-in for the IDE platform's VFileProperty.
package com.intellij.openapi.vfs

enum class VFileProperty { HIDDEN, SPECIAL, SYMLINK }

/** Stand-in for the IDE platform's file type: named by the file's extension. */
class FileType private constructor(val name: String, val defaultExtension: String) {
  override fun toString(): String = name
  val icon: javax.swing.Icon? get() = null
  /** A file with no extension or one that is not a known text format counts as binary. */
  val isBinary: Boolean get() = defaultExtension.lowercase() !in TEXT_EXTENSIONS

  companion object {
    private val TEXT_EXTENSIONS = setOf("txt", "md", "json", "xml", "yml", "yaml", "properties", "conf", "cfg", "ini", "sh", "java", "kt", "py", "js", "html", "css", "csv", "log", "toml")

    @JvmStatic
    fun of(fileName: String): FileType {
      val ext = fileName.substringAfterLast('.', "")
      return FileType(if (ext.isEmpty()) "PLAIN_TEXT" else ext.uppercase(), ext)
    }
  }
}
