/*
 * Assembles compose up arguments from builder state. Profiles and compatibility go to the global
 * options. Switches, the timeout, the exit-code service and the per-service scales go to the
 * command options, in that order. Each setter returns the builder for chaining, and the profile
 * and scale setters add to what earlier calls stored.
 */
package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `up`: options of the compose run configuration and of the scale action. */
class DockerComposeUpCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeUpCliBuilder>("up") {
  private val profiles = ArrayList<String>()
  private var compatibility = false
  /**
   * An insertion-ordered set, so each switch appears at most once, in the order it was first
   * turned on; turning a switch off removes it.
   */
  private val flags = LinkedHashSet<String>()
  private var timeout: Int? = null
  private var exitCodeFrom: String? = null
  private val scales = LinkedHashMap<String, Int>()

  private fun flag(name: String, on: Boolean) = self.also { if (on) flags += name else flags -= name }

  /**
   * Appends, so two calls keep both lists, and duplicate profiles are not removed.
   */
  fun withProfiles(profiles: List<String>) = self.also { this.profiles.addAll(profiles) }
  fun withCompatibilityMode(on: Boolean) = self.also { compatibility = on }
  fun withForcedBuild(on: Boolean) = flag("--build", on)
  fun withNoDeps(on: Boolean) = flag("--no-deps", on)
  fun withDetached(on: Boolean) = flag("--detach", on)
  fun withAttachDependencies(on: Boolean) = flag("--attach-dependencies", on)
  fun withNoBuild(on: Boolean) = flag("--no-build", on)
  fun withNoStart(on: Boolean) = flag("--no-start", on)
  fun withNoLogPrefix(on: Boolean) = flag("--no-log-prefix", on)
  fun withRemoveOrphans(on: Boolean) = flag("--remove-orphans", on)
  fun withForceRecreate(on: Boolean) = flag("--force-recreate", on)
  fun withRenewAnonVolumes(on: Boolean) = flag("--renew-anon-volumes", on)
  fun withAbortOnContainerExit(on: Boolean) = flag("--abort-on-container-exit", on)
  fun withNoRecreate(on: Boolean) = flag("--no-recreate", on)
  fun withAlwaysRecreate(on: Boolean) = flag("--always-recreate-deps", on)

  /** Null leaves Compose's default shutdown timeout. */
  fun withTimeout(seconds: Int?) = self.also { timeout = seconds }

  /** Null or blank leaves the option out. */
  fun withExitCodeFrom(service: String?) = self.also { exitCodeFrom = service?.takeIf { it.isNotBlank() } }

  fun withScaledServices(scales: Map<String, Int>) = self.also { this.scales.putAll(scales) }
  /**
   * A later scale for the same service replaces the number but keeps the service's first position
   * in the map.
   */
  fun withServiceScaled(service: String, number: Int) = self.also { scales[service] = number }

  override fun addGlobalOptions(args: MutableList<String>) {
    // Each profile becomes its own pair, so [dev, db] gives --profile dev --profile db.
    profiles.forEach { args += listOf("--profile", it) }
    if (compatibility) args += "--compatibility"
  }

  override fun addCommandOptions(args: MutableList<String>) {
    args += flags
    timeout?.let { args += listOf("--timeout", it.toString()) }
    exitCodeFrom?.let { args += listOf("--exit-code-from", it) }
    // For example, web scaled to 3 gives --scale web=3.
    scales.forEach { (service, number) -> args += listOf("--scale", "$service=$number") }
  }
}
