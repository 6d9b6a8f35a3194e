package com.intellij.docker.splitApi

import com.intellij.docker.DockerStatus
import kotlinx.serialization.Serializable

/** A node status as the front-end gets it: its text and description. */
@Serializable
data class DockerStatusDto(val text: String, val description: String? = null)

/**
 * Reads text and description once, at conversion time; the DTO keeps those strings. A null
 * description stays null.
 */
fun DockerStatus.convertDockerStatusToDto(): DockerStatusDto = DockerStatusDto(text.get(), description?.get())

/** The state of a deferred runtime's computing job. */
@Serializable
data class DockerJobStatusDto(
  val isActive: Boolean,
  val isCompleted: Boolean,
  val isCancelled: Boolean,
  val completionCause: String?,
)
