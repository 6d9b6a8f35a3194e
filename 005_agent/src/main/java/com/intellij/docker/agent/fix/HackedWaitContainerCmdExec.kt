/*
 * Runs the container wait request itself. It splits the command's container id into an id and an
 * optional condition, adds the condition as a query parameter on POST /containers/{id}/wait, and
 * sends the JSON WaitResponse to the caller's callback.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.core.type.TypeReference
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.WaitContainerCmd
import com.github.dockerjava.api.model.WaitResponse
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.MediaType
import com.github.dockerjava.core.WebTarget
import com.github.dockerjava.core.exec.AbstrAsyncDockerCmdExec
import com.github.dockerjava.core.exec.WaitContainerCmdExec

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HackedWaitContainerCmdExec(baseResource: WebTarget, dockerClientConfig: DockerClientConfig) :
  AbstrAsyncDockerCmdExec<WaitContainerCmd, WaitResponse>(baseResource, dockerClientConfig), WaitContainerCmd.Exec {
  override fun execute0(command: WaitContainerCmd, resultCallback: ResultCallback<WaitResponse>): Void? {
    val containerIdWithOptionalCondition = command.containerId
    // A null id fails with IllegalArgumentException before any request is built.
    require(!(containerIdWithOptionalCondition == null)) { "containerId must be specified" }

    val (containerId, condition) = decodeContainerIdWithOptionalCondition(containerIdWithOptionalCondition)

    // The id fills the {id} placeholder. When no condition is decoded, no condition query
    // parameter is added.
    var webTarget: WebTarget? = baseResource.path("/containers/{id}/wait").resolveTemplate("id", containerId)
    if (condition != null) {
      webTarget = webTarget!!.queryParam("condition", condition.toParamValue())
    }

    trace(LOGGER, "POST: {}", webTarget)
    // The POST sends no body. The result arrives only through resultCallback, which is why
    // execute0 returns null.
    webTarget!!.request()!!.accept(MediaType.APPLICATION_JSON)!!
      .post(null, object : TypeReference<WaitResponse>() {}, resultCallback)
    return null
  }

  companion object {
    private val LOGGER: Logger = LoggerFactory.getLogger(HackedWaitContainerCmdExec::class.java)
    /**
     * This logger is checked only, never written to, so its trace setting can switch on info-level
     * output here.
     */
    private val DOCKER_JAVA_LOGGER: Logger = LoggerFactory.getLogger(WaitContainerCmdExec::class.java)

    // Traces normally; if only docker-java's own wait logger has tracing on, the message goes out at info level
    private fun trace(logger: Logger, format: String?, arg: Any?) {
      if (logger.isTraceEnabled) {
        logger.trace(format, arg)
      }
      else if (DOCKER_JAVA_LOGGER.isTraceEnabled) {
        LOGGER.info(format, arg)
      }
    }
  }
}
