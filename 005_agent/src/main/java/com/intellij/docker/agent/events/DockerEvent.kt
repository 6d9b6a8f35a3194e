/*
 * Turns docker-java engine events into a sealed hierarchy, first by object type and then by
 * action, so listeners can match on it exhaustively. Each level has an Unknown variant that keeps
 * the raw action, so no event is dropped. createFrom never produces Updating, Updated or
 * UpdateFailed.
 */
package com.intellij.docker.agent.events

import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.EventType

/**
 * An engine event, typed by the kind of object it concerns; [elementId] is that object's id
 * (for a volume its name).
 */
sealed interface DockerEvent {
  /**
   * Empty when the event carries no actor id, no name attribute and no event id.
   */
  val elementId: String

  /**
   * A fun interface, so a listener can be written as a lambda.
   */
  fun interface Listener {
    fun onDockerEvent(event: DockerEvent)
  }

  /**
   * Every variant carries only the id, apart from Updated and Unknown.
   */
  sealed interface Container : DockerEvent {
    data class Create(override val elementId: String) : Container
    data class Start(override val elementId: String) : Container
    data class Stop(override val elementId: String) : Container
    data class Die(override val elementId: String) : Container
    data class Kill(override val elementId: String) : Container
    data class Pause(override val elementId: String) : Container
    data class Unpause(override val elementId: String) : Container
    data class Restart(override val elementId: String) : Container
    data class Destroy(override val elementId: String) : Container
    data class Healthy(override val elementId: String) : Container
    data class Unhealthy(override val elementId: String) : Container
    /** Synthetic: the agent is recreating the container with a changed configuration. */
    data class Updating(override val elementId: String) : Container
    /** Synthetic: the container was recreated; [newId] is the id of its replacement. */
    data class Updated(override val elementId: String, val newId: String) : Container
    /** Synthetic: recreating the container failed. */
    data class UpdateFailed(override val elementId: String) : Container
    /**
     * Unmatched container actions keep their text, e.g. `exec_start: sh` gives Unknown with that
     * action.
     */
    data class Unknown(override val elementId: String, val action: String?) : Container
  }

  sealed interface Image : DockerEvent {
    data class Pull(override val elementId: String) : Image
    data class Tag(override val elementId: String) : Image
    data class Untag(override val elementId: String) : Image
    data class Delete(override val elementId: String) : Image
    data class Prune(override val elementId: String) : Image
    data class Unknown(override val elementId: String, val action: String?) : Image
  }

  sealed interface Volume : DockerEvent {
    data class Create(override val elementId: String) : Volume
    data class Destroy(override val elementId: String) : Volume
    data class Mount(override val elementId: String) : Volume
    data class Unmount(override val elementId: String) : Volume
    data class Prune(override val elementId: String) : Volume
    data class Unknown(override val elementId: String, val action: String?) : Volume
  }

  sealed interface Network : DockerEvent {
    data class Create(override val elementId: String) : Network
    data class Connect(override val elementId: String, val containerId: String?) : Network
    data class Disconnect(override val elementId: String, val containerId: String?) : Network
    data class Destroy(override val elementId: String) : Network
    data class Remove(override val elementId: String) : Network
    data class Unknown(override val elementId: String, val action: String?) : Network
  }

  /**
   * For event types outside the four handled here; [type] is the engine's type string.
   */
  data class Unknown(override val elementId: String, val type: String?, val action: String?) : DockerEvent

  companion object {
    /**
     * Maps an engine event by its type and action. Docker's "health_status: healthy" and
     * Podman's "remove" (for destroy or delete) are understood too; anything else gives an Unknown.
     */
    @JvmStatic
    fun createFrom(event: Event): DockerEvent {
      // Podman leaves the actor id of volume events empty and names the volume in the attributes.
      @Suppress("DEPRECATION")
      val id = event.actor?.id?.takeIf { it.isNotEmpty() } ?: event.actor?.attributes?.get("name") ?: event.id ?: ""
      // `action` is the current field; the deprecated `status` is the fallback.
      val action = event.action ?: event.status
      // Only the text before `:` is matched, so `health_status: healthy` has verb `health_status`.
      val verb = action?.substringBefore(':')?.trim()
      return when (event.type) {
        // Podman's `remove` counts as a container destroy.
        EventType.CONTAINER -> when (verb) {
          "create" -> Container.Create(id)
          "start" -> Container.Start(id)
          "stop" -> Container.Stop(id)
          "die" -> Container.Die(id)
          "kill" -> Container.Kill(id)
          "pause" -> Container.Pause(id)
          "unpause" -> Container.Unpause(id)
          "restart" -> Container.Restart(id)
          "destroy", "remove" -> Container.Destroy(id)
          "health_status" -> when {
            // `unhealthy` contains `healthy`, so it must be tested first or every health event
            // would read as healthy.
            action.contains("unhealthy") -> Container.Unhealthy(id)
            action.contains("healthy") -> Container.Healthy(id)
            else -> Container.Unknown(id, action)
          }
          else -> Container.Unknown(id, action)
        }
        // Image `remove` maps to Delete, the same as Docker's `delete`.
        EventType.IMAGE -> when (verb) {
          "pull" -> Image.Pull(id)
          "tag" -> Image.Tag(id)
          "untag" -> Image.Untag(id)
          "delete", "remove" -> Image.Delete(id)
          "prune" -> Image.Prune(id)
          else -> Image.Unknown(id, action)
        }
        // Volume `remove` maps to Destroy, the same as Docker's `destroy`.
        EventType.VOLUME -> when (verb) {
          "create" -> Volume.Create(id)
          "destroy", "remove" -> Volume.Destroy(id)
          "mount" -> Volume.Mount(id)
          "unmount" -> Volume.Unmount(id)
          "prune" -> Volume.Prune(id)
          else -> Volume.Unknown(id, action)
        }
        // Unlike the other kinds, network `remove` keeps its own Remove variant; connect and
        // disconnect take the container from the `container` attribute, which may be null.
        EventType.NETWORK -> when (verb) {
          "create" -> Network.Create(id)
          "connect" -> Network.Connect(id, event.actor?.attributes?.get("container"))
          "disconnect" -> Network.Disconnect(id, event.actor?.attributes?.get("container"))
          "destroy" -> Network.Destroy(id)
          "remove" -> Network.Remove(id)
          else -> Network.Unknown(id, action)
        }
        else -> Unknown(id, event.type?.value, action)
      }
    }
  }
}
