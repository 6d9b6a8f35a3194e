/*
 * Three hide switches for the Services tree, each with a getter and a setter; where the values are
 * kept is up to implementations.
 */
package com.intellij.docker.view

/** Which nodes the Services tree hides. */
interface DockerTreeFilterInterface {
  fun areStoppedContainersHidden(): Boolean
  fun setStoppedContainersHidden(stoppedContainersHidden: Boolean)
  fun areUntaggedImagesHidden(): Boolean
  fun setUntaggedImagesHidden(untaggedImagesHidden: Boolean)
  fun areDevcontainersNodeHidden(): Boolean
  fun setDevcontainersNodeHidden(devcontainersNodeHidden: Boolean)
}
