/*
 * Signals a missing image; the tag or ID fills the localized message.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.i18n.DockerAgentBundle

class NoSuchImageException(
  val imageTagOrId: String,
) : ApiTaskException(DockerAgentBundle.message("DockerAgentDeploymentImpl.no.such.image", imageTagOrId))
