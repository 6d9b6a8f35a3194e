/*
 * Derives the image header strings from the current agent image: the shortest tag, the age or a
 * reproducibility placeholder, and the human-readable size.
 */
@file:JvmName("DockerImageRuntimeImplKt")

package com.intellij.docker.runtimes

import com.intellij.docker.agent.progress.DockerProgressDetailsFormat
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.nlsSafe
import com.intellij.openapi.util.NlsSafe

/**
 * The header compares against this exact text to decide whether to render the age as a link.
 */
internal const val REPRODUCIBLE_IMAGE_LABEL = "omitted date"

/**
 * Null when `created` is missing. A created value of 0 yields the placeholder. Any other value
 * yields the age measured from now, in seconds.
 */
internal fun DockerImageRuntime.imageCreatedAgo(): String? =
  image.created?.let {
    if (isReproducibleImage(it)) {
      REPRODUCIBLE_IMAGE_LABEL
    }
    else {
      // The `!!` asserts that `formatDuration` returns non-null for any non-pinned timestamp.
      DockerUtil.formatDuration(System.currentTimeMillis() / 1000L - it)!!
    }
  }

// Reproducible builds pin the creation time to the Unix epoch or to 1980-01-01T00:00:01Z
private fun isReproducibleImage(secondsSinceTimeStart: Long): Boolean =
  secondsSinceTimeStart == 0L || secondsSinceTimeStart == 315532801L

/**
 * For tags {"app:latest", "registry/app:1.0"} the result is "app:latest". On equal lengths, the
 * first in iteration order wins.
 */
internal fun DockerImageRuntime.mainTag(): @NlsSafe String =
  imageRepoTags.let { tags ->
    if (tags.isEmpty()) "" else tags.minByOrNull { it.length }!!.asNlsSafe()
  }.nlsSafe()

/**
 * Null when the image reports no virtual size.
 */
internal fun DockerImageRuntime.imageDisplaySize(): String? =
  image.virtualSize?.let { DockerProgressDetailsFormat.humanSizeBytes(it) }
