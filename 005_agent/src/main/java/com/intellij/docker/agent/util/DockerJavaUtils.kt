/*
 * Converts the agent's Docker settings (port bindings, mounts, volume bindings, env vars) to and
 * from docker-java client models, and runs docker-java commands on the IO dispatcher. The writer
 * extensions push settings into a CreateContainerCmd, and the reader extensions rebuild settings
 * from one. Both sides share notNullizeHostConfig, which ensures a HostConfig is attached before
 * binds are set. toContainerCmdConfig rebuilds a create command from an inspected container by
 * passing its config through JSON with a shared lenient mapper.
 */
package com.intellij.docker.agent.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.AsyncDockerCmd
import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.command.SyncDockerCmd
import com.github.dockerjava.api.model.AccessMode
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.BindOptions
import com.github.dockerjava.api.model.BindPropagation
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.InternetProtocol
import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import com.github.dockerjava.api.model.Volume
import com.intellij.docker.agent.impl.CreateContainerCmdConfig
import com.intellij.docker.agent.impl.CreateContainerCmdValueTransfers
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Built once on first use; unknown properties are ignored so inspect-config fields with no
 * counterpart in CreateContainerCmdConfig don't fail parsing, and null fields are left out of the
 * JSON.
 */
private val cmdConfigMapper by lazy {
  ObjectMapper()
    .registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
}

/**
 * runInterruptible turns coroutine cancellation into a thread interrupt of the blocking exec, and
 * use closes the command once exec returns or throws.
 */
suspend fun <RES_T> SyncDockerCmd<RES_T>.execOnIO(): RES_T = runInterruptible(Dispatchers.IO) {
  use { exec() }
}

/**
 * Unlike the sync variant, the command is not closed here; the caller follows progress through the
 * returned callback.
 */
suspend fun <CMD : AsyncDockerCmd<CMD, T>, T : Any, CB : ResultCallback<T>> CMD.execOnIO(callback: CB): CB =
  runInterruptible(Dispatchers.IO) {
    exec(callback)
  }

/**
 * A null hostPort gives a null host port spec in the client binding.
 */
fun DockerPortBinding.toClientBinding(): PortBinding = PortBinding(
  Ports.Binding(hostIp, hostPort?.toString()),
  ExposedPort(containerPort, InternetProtocol.parse(protocol)))

fun DockerMount.toClientMount(): Mount = Mount().also { mount ->
  mount.withSource(source)
  mount.withReadOnly(readonly)
  mount.withTarget(target)
  // The type is matched to enum names ignoring case; an unknown type leaves the mount type null.
  mount.withType(MountType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) })
  this.bindPropagation?.let { bindPropagation ->
    BindOptions()
      .withPropagation(BindPropagation.entries.firstOrNull { it.name.replace("_", "").equals(bindPropagation, ignoreCase = true) })
      .also { mount.withBindOptions(it) }
  }
}

/**
 * Callers can change the returned HostConfig directly because it is always the one attached to
 * this command.
 */
fun CreateContainerCmd.notNullizeHostConfig(): HostConfig = (hostConfig
                                                             ?: HostConfig()).also { withHostConfig(it) }


/**
 * Entries without a host path are skipped here; withVolumes registers them as plain volumes
 * instead.
 */
fun Array<out DockerVolumeBinding>.mapToClientBinds(): Array<Bind> = mapNotNull {
  it.hostPath?.let { hostPath ->
    Bind(hostPath, Volume(it.containerPath), AccessMode.fromBoolean(!it.isReadOnly))
  }
}.toTypedArray()

/**
 * Splits the bindings: those without a host path become container volumes, and those with one
 * become host binds.
 */
fun CreateContainerCmd.withVolumeBindings(vararg volumes: DockerVolumeBinding): CreateContainerCmd {
  withVolumes(*volumes)
  notNullizeHostConfig().withBinds(*volumes.mapToClientBinds()); return this
}

fun CreateContainerCmd.withVolumes(vararg volumes: DockerVolumeBinding): CreateContainerCmd {
  withVolumes(volumes.mapNotNull { if (it.hostPath == null) Volume(it.containerPath) else null })
  return this
}

fun CreateContainerCmd.withEnv(vararg envs: DockerEnvVar): CreateContainerCmd {
  withEnv(envs.map { it.name + "=" + it.value }); return this
}

/**
 * Each "NAME=value" string is parsed back by DockerEnvVarImpl.from; a command with no env gives
 * null.
 */
fun CreateContainerCmd.getEnvVars(): Array<DockerEnvVar>? {
  return env?.map { DockerEnvVarImpl.from(it) }?.toTypedArray()
}

fun CreateContainerCmd.getVolumeBindings(): Array<DockerVolumeBinding>? {
  val binds = hostConfig?.binds ?: arrayOf()
  val volumeArray = volumes ?: arrayOf()
  // Returns null only when there are neither binds nor volumes.
  if (binds.isEmpty() && volumeArray.isEmpty()) return null
  // Keyed by the container path with trailing slashes removed, so a volume "/data/" and a bind to
  // "/data" merge into one entry.
  val resultsByPath = mutableMapOf<String?, DockerVolumeBindingImpl>()
  for (nextVolume in volumeArray) {
    val nextContainerPath = removeTrailingSlashes(nextVolume.path)
    resultsByPath[nextContainerPath] = DockerVolumeBindingImpl(containerPath = nextContainerPath)
  }
  for (nextBind in binds) {
    val nextContainerPath = removeTrailingSlashes(nextBind.volume.path)
    // A bind whose container path has no matching volume creates a new entry.
    val nextResult = resultsByPath.computeIfAbsent(nextContainerPath) {
      DockerVolumeBindingImpl(it)
    }
    // When the bind has no host path, the container path is used as the host path.
    nextResult.hostPath = nextBind.path ?: nextResult.containerPath
    nextResult.isReadOnly = !nextBind.accessMode.toBoolean()
  }
  return resultsByPath.values.toTypedArray()
}

/**
 * Strips every trailing '/' or '\\', e.g. "/data//" gives "/data" and "/" gives an empty string;
 * an unchanged path is returned as is.
 */
private fun removeTrailingSlashes(path: String?): String? {
  if (path == null) return null
  var curEndIdx = path.length
  while (curEndIdx > 0) {
    val trailingChar = path[curEndIdx - 1]
    if (trailingChar == '/' || trailingChar == '\\') curEndIdx--
    else break
  }
  return if (curEndIdx == path.length) path else path.substring(0, curEndIdx)
}

fun CreateContainerCmd.getDockerPortBindings(): Array<DockerPortBinding>? {
  // Gives one result per host binding of each exposed port; an exposed port with a null binding
  // list adds none.
  return hostConfig?.portBindings?.bindings?.flatMap { (exposedPort, portBindings) ->
    portBindings?.map {
      DockerPortBindingImpl().apply {
        hostIp = it.hostIp
        hostPort = it.hostPortSpec?.nullize()?.toInt()
        protocol = exposedPort.protocol.toString()
        containerPort = exposedPort.port
      }
    }.orEmpty()
  }?.toTypedArray()
}

fun InspectContainerResponse.toContainerCmdConfig(): CreateContainerCmd {
  val json = this.config.toJson(cmdConfigMapper)
  val targetHost = HostConfig()
  // Copies the inspected host config into a fresh HostConfig through the value-transfer helper.
  CreateContainerCmdValueTransfers.HostConfigValueTransfer()
    .transferFromTo(hostConfig, targetHost)
  // When network settings report ports, they replace any port bindings copied from the host
  // config.
  this.networkSettings?.ports?.let { nwPorts -> targetHost.withPortBindings(nwPorts) }
  return json.mapJsonTo(object : TypeReference<CreateContainerCmdConfig>() {}, cmdConfigMapper).withHostConfig(targetHost)
}
