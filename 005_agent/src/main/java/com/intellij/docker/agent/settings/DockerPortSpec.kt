/*
 * Parses `docker run -p` port specs into a host IP, host port text and a container port range with
 * its protocol, rejecting malformed or mismatched ranges, and expands a spec into a map from
 * engine-native port objects to bindings. fromString strips a bracketed IPv6 address, splits the
 * rest on ':', and validates both sides through parseRange. toNativeMap relies on the size check
 * done in fromString to keep offsets within the host range.
 */
package com.intellij.docker.agent.settings

import java.util.function.BiFunction

/**
 * A port publication as `docker run -p` takes it: `[ip:][hostPort[-end]:]containerPort[-end][/protocol]`.
 */
class DockerPortSpec(val hostIp: String?, val hostPorts: String?, val containerPorts: ContainerPortsSpec) {
  /**
   * Each container port bound to its host port: equal ranges pair one by one, a single container port takes the host
   * spec as is, no host port lets the engine choose.
   */
  fun <P, B> toNativeMap(portFactory: BiFunction<String, Int, P>, bindingFactory: (String?, String?) -> B): Map<P, B> {
    val ports = containerPorts.toNativeList(portFactory)
    val hostRange = hostPorts?.let { parseRange(it) }
    return ports.withIndex().associate { (i, port) ->
      val hostPort = when {
        hostRange == null -> null
        // A single container port gets the host text unchanged, so "8000-8010:80" binds 80 to
        // "8000-8010".
        ports.size == 1 -> hostPorts
        else -> (hostRange.first + i).toString()
      }
      port to bindingFactory(hostIp, hostPort)
    }
  }

  class ContainerPortsSpec(val ports: IntRange, val protocol: String) {
    fun <T> toNativeList(portFactory: BiFunction<String, Int, T>): List<T> = ports.map { portFactory.apply(protocol, it) }

    companion object {
      /** `port[-end][/protocol]`, the protocol tcp by default. */
      fun fromString(value: String): ContainerPortsSpec {
        // "53/UDP" gives "udp"; a value without '/' falls back to "tcp".
        val protocol = value.substringAfter('/', "tcp").lowercase()
        require(protocol in listOf("tcp", "udp", "sctp")) { "Unknown protocol '$protocol' in '$value'" }
        return ContainerPortsSpec(parseRange(value.substringBefore('/')), protocol)
      }
    }
  }

  companion object {
    fun fromString(value: String): DockerPortSpec {
      val (ip, rest) = if (value.startsWith("[")) {
        require(value.contains("]:")) { "Invalid port spec '$value'" }
        // "[::1]:8080:80" gives ip "::1" and rest "8080:80".
        value.substring(1, value.indexOf("]:")) to value.substringAfter("]:")
      }
      else null to value
      val parts = rest.split(':')
      val spec = when (parts.size) {
        1 -> DockerPortSpec(ip, null, ContainerPortsSpec.fromString(parts[0]))
        // An empty host part, as in ":80", leaves the host port null.
        2 -> DockerPortSpec(ip, parts[0].ifEmpty { null }, ContainerPortsSpec.fromString(parts[1]))
        3 -> {
          // A bracketed address has already supplied the IP, so a third part is rejected.
          require(ip == null) { "Invalid port spec '$value'" }
          DockerPortSpec(parts[0].ifEmpty { null }, parts[1].ifEmpty { null }, ContainerPortsSpec.fromString(parts[2]))
        }
        else -> throw IllegalArgumentException("Invalid port spec '$value'")
      }
      val hostRange = spec.hostPorts?.let { parseRange(it) }
      val containerCount = spec.containerPorts.ports.count()
      // "8080-8082:80-81" fails here: 3 host ports against 2 container ports.
      require(hostRange == null || containerCount == 1 || hostRange.count() == containerCount) {
        "Host and container port ranges differ in size in '$value'"
      }
      return spec
    }

    private fun parseRange(text: String): IntRange {
      // "80-" splits into "80" and "", and the empty bound throws.
      val bounds = text.split('-').map { it.trim().toIntOrNull() ?: throw IllegalArgumentException("Invalid port '$text'") }
      // Rejects "1-2-3", port 0, and reversed ranges such as "90-80".
      require(bounds.size <= 2 && bounds.all { it in 1..65535 } && bounds.first() <= bounds.last()) { "Invalid port range '$text'" }
      return bounds.first()..bounds.last()
    }
  }
}
