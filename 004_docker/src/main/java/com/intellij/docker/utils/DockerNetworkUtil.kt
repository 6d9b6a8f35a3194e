/*
 * Chooses the addresses through which Docker containers and the host reach each other. The choice
 * depends on the host OS and on whether the configuration talks to the engine over a Unix socket.
 * On Linux with a socket, the docker0 bridge address is read, falling back to localhost for
 * listening or host.docker.internal for connecting. Mac and Windows connect through
 * host.docker.internal. The only shared state is the logger.
 */
@file:JvmName("DockerNetworkUtil")

package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.URI

const val INADDR_ANY = "0.0.0.0"

// Connect from a container to a service on the host.
private const val HOST_DOCKER_INTERNAL_DNS_NAME = "host.docker.internal"

/**
 * Appears only as the value paired with host.docker.internal in
 * getExplicitHostDockerInternalMappingIfRequired.
 */
private const val HOST_GATEWAY = "host-gateway"
/**
 * Linux bridge interface whose address the Linux branches read.
 */
private const val DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME = "docker0"
private val LOG = Logger.getInstance("#com.intellij.docker.engine.DockerNetworkUtil")
private const val LOCALHOST = "localhost"

/**
 * Gives the address a host-side listener should bind so container processes can reach it. Only the
 * Linux Unix-socket case reads docker0; every other case yields localhost.
 */
fun getDockerNetworkInterface(configuration: DockerCloudConfiguration) = when {
  DockerEngineUtil.isUnixSocket(configuration) && SystemInfo.isLinux -> {
    val dockerBridgeHostAddress = getNetworkInterfaceHostAddress(DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME)
    dockerBridgeHostAddress?.let {
      LOG.debug("Using $it host address taken from $DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME network interface")
      it
    } ?: run {
      LOG.debug(
        "Network interface $DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME could not be found, using $LOCALHOST interface on the host machine " +
        "to listen for the connections from processes inside the Docker container")
      LOCALHOST
    }
  }
  else -> LOCALHOST
}

/**
 * Gives the name or address a container should use to connect back to the host.
 */
fun getHostAddress(configuration: DockerCloudConfiguration) = when {
  // A Unix socket is rejected on Windows; any OS other than Mac and Windows goes through the
  // docker0 lookup.
  DockerEngineUtil.isUnixSocket(configuration) -> {
    if (SystemInfo.isWindows) {
      throw IllegalStateException("Unix domain socket ${configuration.apiUrl} is not supported on Windows")
    }
    when {
      SystemInfo.isMac -> getDockerForMacHostAddress()
      else -> getDockerForLinuxHostAddress()
    }
  }
  // Reached only for non-socket connections, such as a TCP API URL on Windows.
  SystemInfo.isWindows -> getDockerForWindowsHostAddress()
  else -> {
    LOG.info("Host address cannot be determined for ${configuration.apiUrl} Docker connection. " +
             "Falling back to $HOST_DOCKER_INTERNAL_DNS_NAME.")
    HOST_DOCKER_INTERNAL_DNS_NAME
  }
}

private fun getDockerForLinuxHostAddress(): String {
  val dockerBridgeHostAddress = getNetworkInterfaceHostAddress(DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME)
  return if (dockerBridgeHostAddress != null) {
    LOG.debug("Using $dockerBridgeHostAddress host machine address taken from $DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME network interface")
    dockerBridgeHostAddress
  } else {
    LOG.debug("Network interface $DOCKER_FOR_LINUX_NETWORK_INTERFACE_NAME could not be found, using $HOST_DOCKER_INTERNAL_DNS_NAME " +
              "hostname to establish connections to the host machine from the Docker container")
    HOST_DOCKER_INTERNAL_DNS_NAME
  }
}

private fun getNetworkInterfaceHostAddress(networkInterfaceName: String): String? {
  // A missing interface gives null, which both callers replace with a fallback name.
  val networkInterface = NetworkInterface.getByName(networkInterfaceName) ?: return null
  val interfaceAddresses = networkInterface.interfaceAddresses
  // An interface that exists but lists no addresses throws instead of falling back. With several
  // addresses, the first one that has a broadcast address wins, so an IPv6 entry is skipped in
  // favor of an IPv4 one.
  return interfaceAddresses.getInterfaceHostAddress() ?: throw IllegalStateException("Host address for network interface " +
                                                                                     "$networkInterfaceName is absent")
}

private fun getDockerForMacHostAddress(): String {
  LOG.debug("Using $HOST_DOCKER_INTERNAL_DNS_NAME host machine address available for Docker for Mac 18.03+")
  return HOST_DOCKER_INTERNAL_DNS_NAME
}

fun getDockerForWindowsHostAddress(): String {
  LOG.debug("Using $HOST_DOCKER_INTERNAL_DNS_NAME host machine address available for Docker Desktop for Windows 18.03+")
  return HOST_DOCKER_INTERNAL_DNS_NAME
}

// Prefers an address with a broadcast address, otherwise takes the last one
private fun Iterable<InterfaceAddress>.getInterfaceHostAddress(): String? = fold(null as String?) { resultAddress, address: InterfaceAddress ->
  if (address.broadcast != null) return address.address.hostAddress else address.address.hostAddress
}

fun getDockerEngineAddress(configuration: DockerCloudConfiguration) =
  configuration.apiUrl.let { apiUrl ->
    when {
      DockerEngineUtil.isUnixSocket(configuration) -> {
        if (SystemInfo.isWindows) {
          throw IllegalStateException("Unix domain socket $apiUrl is not supported on Windows")
        }
        null
      }
      else -> URI(apiUrl).host
    }
  }

/**
 * Only Linux with a Unix socket gets the entry host.docker.internal to host-gateway; every other
 * case returns an empty map.
 */
fun getExplicitHostDockerInternalMappingIfRequired(configuration: DockerCloudConfiguration): Map<String, String> {
  if (SystemInfo.isLinux && DockerEngineUtil.isUnixSocket(configuration)) {
    return mapOf(HOST_DOCKER_INTERNAL_DNS_NAME to HOST_GATEWAY)
  }

  return emptyMap()
}
