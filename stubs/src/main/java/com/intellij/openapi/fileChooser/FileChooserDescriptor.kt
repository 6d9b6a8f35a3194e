// Stand-in for the IDE platform's file chooser descriptors (the console host asks for a path instead of a dialog).
package com.intellij.openapi.fileChooser

open class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
) {
  /**
   * This stub drops the last four flags, which the platform keeps.
   */
  constructor(chooseFiles: Boolean, chooseFolders: Boolean, chooseJars: Boolean, chooseJarsAsFiles: Boolean, chooseJarContents: Boolean, chooseMultiple: Boolean) :
    this(chooseFiles, chooseFolders)

  var title: String? = null
    private set

  fun withTitle(title: String): FileChooserDescriptor = also { this.title = title }

  var roots: List<com.intellij.openapi.vfs.VirtualFile> = emptyList()
    private set

  fun withRoots(vararg roots: com.intellij.openapi.vfs.VirtualFile): FileChooserDescriptor = also { this.roots = roots.toList() }
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = false, chooseFolders = true)

  @JvmStatic
  fun createSingleFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = true, chooseFolders = false)

  @JvmStatic
  fun singleFile(): FileChooserDescriptor = createSingleFileDescriptor()

  @JvmStatic
  fun singleDir(): FileChooserDescriptor = createSingleFolderDescriptor()

  @JvmStatic
  fun createSingleLocalFileDescriptor(): FileChooserDescriptor = createSingleFileDescriptor()

  /**
   * Unlike the platform's, this allows no multiple selection.
   */
  @JvmStatic
  fun multiFiles(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = true, chooseFolders = false)
}
