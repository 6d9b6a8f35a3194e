/*
 * Defines what a Services tree node shows for its runtime: an icon, a localized text and an
 * optional description, all behind DockerStatus. The unknown and connection states are singletons
 * and the transition states are enum values, so both compare by identity. Container states are new
 * instances per use, so callers check their class instead. Compose states build their text from
 * the service status, description and suffix, and pick their icon from the service status.
 */
package com.intellij.docker

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeServiceStatus
import com.intellij.docker.ui.utils.getComposeProjectIcon
import java.util.function.Supplier
import javax.swing.Icon

/**
 * What a Services tree node shows about its runtime: an icon, a text (tooltip) and an optional description shown
 * beside the name.
 */
interface DockerStatus {
  val icon: Icon
  val text: Supplier<String>
  /**
   * Defaults to null; only error and compose statuses supply text for beside the node name.
   */
  val description: Supplier<String>? get() = null

  companion object {
    /**
     * Wraps a plain lambda as the text; toString returns that text, so logs show the message.
     */
    fun create(icon: Icon, text: () -> String): DockerStatus = Simple(icon, Supplier(text))
  }

  private class Simple(override val icon: Icon, override val text: Supplier<String>) : DockerStatus {
    override fun toString(): String = text.get()
  }
}

/** The status before the runtime has told anything. */
object UnknownDockerStatus : DockerStatus {
  override val icon: Icon get() = DockerIcons.Docker
  override val text: Supplier<String> = DockerBundle.messagePointer("DockerStatus.unknown")
}

/** A status set while an operation runs on the runtime; the old status comes back when it ends. */
enum class DockerTransitionStatus(private val key: String) : DockerStatus {
  STARTING("DockerStatus.starting"),
  STOPPING("DockerStatus.stopping"),
  DELETING("DockerStatus.deleting");

  override val icon: Icon get() = DockerIcons.Docker
  /**
   * This is a getter, so every read makes a new Supplier for the enum's bundle key.
   */
  override val text: Supplier<String> get() = DockerBundle.messagePointer(key)
}

/** A container's state as the engine reports it. Instances are created per use, so compare by class. */
sealed class DockerContainerStatus(private val key: String, override val icon: Icon) : DockerStatus {
  override val text: Supplier<String> get() = DockerBundle.messagePointer(key)
  /**
   * Gives the class name, for example Running, not the localized text as the other statuses here
   * do.
   */
  override fun toString(): String = javaClass.simpleName

  /**
   * Groups the four running variants, so a single `is Up` check covers all of them.
   */
  sealed class Up(key: String, icon: Icon) : DockerContainerStatus(key, icon) {
    class Running : Up("DockerStatus.container.running", DockerIcons.SingleRunningContainer)
    class Healthy : Up("DockerStatus.container.healthy", DockerIcons.SingleRunningContainer)
    class Unhealthy : Up("DockerStatus.container.unhealthy", DockerIcons.SingleRunningContainer)
    class CheckHealthy : Up("DockerStatus.container.checkHealthy", DockerIcons.SingleRunningContainer)
  }

  class Paused : DockerContainerStatus("DockerStatus.container.paused", DockerIcons.SingleStoppedContainer)
  class Stopping : DockerContainerStatus("DockerStatus.container.stopping", DockerIcons.Docker)
  class Stopped : DockerContainerStatus("DockerStatus.container.stopped", DockerIcons.SingleStoppedContainer)
}

/** A connection's state. */
sealed class DockerServerStatus(private val key: String) : DockerStatus {
  override val icon: Icon get() = DockerIcons.Docker
  override val text: Supplier<String> get() = DockerBundle.messagePointer(key)
  override fun toString(): String = text.get()

  object NotConnected : DockerServerStatus("DockerStatus.server.notConnected")
  object Connecting : DockerServerStatus("DockerStatus.server.connecting")
  object Connected : DockerServerStatus("DockerStatus.server.connected")
  object Disconnected : DockerServerStatus("DockerStatus.server.disconnected")

  class Error(val reason: Throwable) : DockerServerStatus("DockerStatus.server.error") {
    // Fills the message with the exception's message, or with its toString when the message is
    // null.
    override val text: Supplier<String> get() = DockerBundle.messagePointer("DockerStatus.server.error", reason.message ?: reason.toString())
    override val description: Supplier<String> get() = Supplier { reason.message ?: reason.toString() }
  }
}

/** A compose application's or service's state, summed up from its containers. */
sealed class DockerComposeStatus(
  val status: ComposeServiceStatus,
  override val description: Supplier<String>?,
  val suffix: Supplier<String>?,
) : DockerStatus {
  override val text: Supplier<String>
    get() = Supplier { listOfNotNull(status.text, description?.get(), suffix?.get()).joinToString(", ") }

  override fun toString(): String = text.get()

  class Project(status: ComposeServiceStatus, description: Supplier<String>? = null, suffix: Supplier<String>? = null)
    : DockerComposeStatus(status, description, suffix) {
    override val icon: Icon get() = getComposeProjectIcon(status)
  }

  class Service(status: ComposeServiceStatus, val isMultiple: Boolean, description: Supplier<String>? = null, suffix: Supplier<String>? = null)
    : DockerComposeStatus(status, description, suffix) {
    /**
     * Only a scaled service that is stopped gets its own icon; every other case uses the compose
     * project icon for the status.
     */
    override val icon: Icon
      get() = if (isMultiple && status == ComposeServiceStatus.STOPPED) DockerIcons.DockerComposeScaledServiceStopped else getComposeProjectIcon(status)
  }
}
