package com.intellij.docker

/** Images `down` removes with the containers: none, all the services' images, or only those without a custom tag. */
enum class DockerComposeRemoveImagesOnDown { NONE, ALL, LOCAL }

/** What a run configuration keeps for `down`. */
interface DockerComposeDownOptions {
  var removeImagesOnComposeDown: DockerComposeRemoveImagesOnDown
  var removeOrphansOnComposeDown: Boolean
  var isRemoveVolumesOnComposeDown: Boolean

  /** A detached copy: later edits of this object don't reach it. */
  fun makeCopy(): DockerComposeDownOptions
}

/**
 * The defaults remove only the containers, with no images, orphans or volumes.
 */
class DockerComposeDownOptionsImpl : DockerComposeDownOptions {
  override var removeImagesOnComposeDown: DockerComposeRemoveImagesOnDown = DockerComposeRemoveImagesOnDown.NONE
  override var removeOrphansOnComposeDown: Boolean = false
  override var isRemoveVolumesOnComposeDown: Boolean = false

  /**
   * Copies field by field: a field added later must be copied here too, or the copy keeps its
   * default.
   */
  override fun makeCopy(): DockerComposeDownOptions = DockerComposeDownOptionsImpl().also {
    it.removeImagesOnComposeDown = removeImagesOnComposeDown
    it.removeOrphansOnComposeDown = removeOrphansOnComposeDown
    it.isRemoveVolumesOnComposeDown = isRemoveVolumesOnComposeDown
  }
}
