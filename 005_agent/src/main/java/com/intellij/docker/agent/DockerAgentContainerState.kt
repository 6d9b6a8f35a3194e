package com.intellij.docker.agent

import com.github.dockerjava.api.model.Container
import org.slf4j.LoggerFactory

/**
 * Current Docker runtime state of a container.
 *
 * This is what is *happening* inside the container: running, paused, exited, starting a health check, etc.
 *
 * Use sealed interface pattern matching on this and its subtypes to know the current state of a container.
 */
sealed interface DockerAgentContainerState {

    /**
     * The container is running. The finer-grained health check status is available in [Running].
     */
    sealed interface Running : DockerAgentContainerState {
        /** No health check configured. */
        data object Plain : Running
        /** A health check is configured, and running the health check command returned SUCCESS. */
        data object Healthy : Running
        /** A health check is configured, and the health check command keeps failing. */
        data object Unhealthy : Running
        /** A health check is configured, but it has not run yet. */
        data object HealthCheckStarting : Running
    }

    /**
     * The container is in a transient state, meaning a command or an operation is ongoing, or that the container is transitioning between two stable states.
     */
    sealed interface Transient : DockerAgentContainerState {
        /** the container state wasn't communicated */
        data object Unknown : Transient
        /**
         * Not produced by forContainer; neither parser branch maps any status or state to
         * Stopping.
         */
        data object Stopping : Transient
        data object Restarting : Transient
    }

    /**
     * The container was just created.
     */
    data object Created : DockerAgentContainerState

    /**
     * The container is paused.
     */
    data object Paused : DockerAgentContainerState

    /**
     * The container has stopped.
     */
    data object Exited : DockerAgentContainerState

    /**
     * The container no longer exists: it was either removed or never created.
     */
    data object Gone : DockerAgentContainerState

    /**
     * True for every state different from [Transient].
     */
    val isStable: Boolean
        get() = this !is Transient

    /**
     * True for every Running subtype, whatever its health check status, including Unhealthy and
     * HealthCheckStarting.
     */
    val isRunning: Boolean
        get() = this is Running

    /**
     * forContainer tries the human-readable status first and only uses Container.state when that
     * status cannot be parsed.
     */
    companion object {
        /**
         * Computes the [DockerAgentContainerState] for the given Docker [container].
         */
        @JvmStatic
        fun forContainer(container: Container): DockerAgentContainerState =
            stateFromStatus(container)
            ?: when (container.state) {
              "created" -> Created
              "restarting" -> Transient.Restarting
              "running" -> Running.Plain
              "paused" -> Paused
              "removing" -> Exited
              "exited" -> Exited
              "dead" -> Exited
              "healthy" -> Running.Healthy
              "unhealthy" -> Running.Unhealthy
              else -> {
                // Unrecognised values are logged as errors but still yield Transient.Unknown, so
                // callers always get a state and never an exception.
                LoggerFactory.getLogger(DockerAgentContainerState::class.java)
                  .error("Can't compute state for $container")
                Transient.Unknown
              }
            }

      /**
       * The [Container.status] field is human-readable.
       * Examples of handled [Container.status] values:
       *
       * "Created" - "The container has been created and the associated command, entryPoint and parameters configured"
       * "Up 26 hours" - "The container is running for 26 hours"
       * "Up 6 hours (health: starting)" - "The container is running for 6 hours and the healthcheck is starting"
       * "Up 7 days (healthy)" - "The container is running for 7 days and the healthcheck returned SUCCESS"
       * "Up 2 hours (unhealthy)" - "The container is running for 2 hours and the healthcheck keeps failing"
       * "Exited (0) 7 hours ago" - "The container stopped and the process returned 0"
       * "Up 14 minutes (Paused)" - "The container has been manually paused"
       *
       * Returns [Running.Plain] if there is no [Container.status], and `null` if the status can't be parsed.
       */
      private fun stateFromStatus(container: Container): DockerAgentContainerState? {
        // A missing status is read as a plain running container, so the fallback on
        // Container.state below is never reached in that case.
        val status = container.status ?: return Running.Plain
        return when {
            // when a healthcheck is specified, the status can be:
            // "Up 6 hours (health: starting)", "Up 7 days (healthy)", "Up 2 hours (unhealthy)"
            status.contains("(health: starting)") -> Running.HealthCheckStarting
            // Checked after "(health: starting)" so that status goes to HealthCheckStarting;
            // "(unhealthy)" does not contain "(healthy)" because of the leading parenthesis, so
            // this order is safe.
            status.contains("(healthy)") -> Running.Healthy
            status.contains("(unhealthy)") -> Running.Unhealthy

            // when no healthcheck is specified, the status can be:
            // "Up 26 hours", "Up About a minute", "Up 14 minutes (Paused)"
            status.endsWith("(Paused)") -> Paused
            // Paused is tested first because a paused status starts with "Up" and would otherwise
            // fall through to Running.Plain below.
            status.startsWith("Exited") -> Exited
            status.startsWith("Restarting") -> Transient.Restarting
            status.startsWith("Dead") -> Exited
            status.startsWith("Removing") -> Exited
            // "Up" is tested after all health and pause suffixes, so it only yields Running.Plain
            // when no other marker matched.
            status.startsWith("Up") -> Running.Plain
            status.startsWith("Created") -> Created

            else -> null
        }
      }
    }
}
