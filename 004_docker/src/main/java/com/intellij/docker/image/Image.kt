/*
 * Holds one image's repository, tag, digest, ID and sizes, all as plain strings.
 */
package com.intellij.docker.image

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class Image(
  val Repository: String,
  val Tag: String,
  val Digest: String,
  val ID: String,
  val Size: String,
  val VirtualSize: String,
)
