/*
 * Groups transfers that copy create-container settings from one object to another.
 * HostConfigValueTransfer keeps a fixed list of getter and setter pairs over HostConfig and runs
 * them one after another against a single source and target. The source is only read and the
 * target only written. getPortBindingsArray flattens a port map into one PortBinding per host
 * binding: for example, 8080/tcp bound to host ports 80 and 81 gives two entries, and a config
 * with no port bindings gives an empty array.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import com.intellij.docker.agent.ValueTransfer
import com.intellij.docker.agent.ValueTransfer.Simple

/**
 * Transfers of create-container settings from one command or host config to another.
 */
object CreateContainerCmdValueTransfers {
  /** Copies every host setting that is set in the source into the target. */
  class HostConfigValueTransfer : ValueTransfer<HostConfig, HostConfig> {
    /**
     * Each entry pairs a HostConfig getter with the setter for the same setting, so a new setting
     * needs one more pair here. Array-valued settings such as binds, DNS, capabilities, devices
     * and links are spread with * because their setters take varargs. Port bindings are read
     * through a closure built over this transfer, and the array it returns is wrapped into a new
     * Ports before being set on the target.
     */
    private val transfers: List<ValueTransfer<HostConfig, HostConfig>> = listOf(
      Simple(HostConfig::getBinds) { to, v -> to.withBinds(*v) },
      Simple(HostConfig::getMounts) { to, v -> to.withMounts(v) },
      Simple(HostConfig::getTmpFs) { to, v -> to.withTmpFs(v) },
      Simple(HostConfig::getMemory) { to, v -> to.withMemory(v) },
      Simple(HostConfig::getMemorySwap) { to, v -> to.withMemorySwap(v) },
      Simple(HostConfig::getMemorySwappiness) { to, v -> to.withMemorySwappiness(v) },
      Simple(HostConfig::getMemoryReservation) { to, v -> to.withMemoryReservation(v) },
      Simple(HostConfig::getKernelMemory) { to, v -> to.withKernelMemory(v) },
      Simple(HostConfig::getShmSize) { to, v -> to.withShmSize(v) },
      Simple(HostConfig::getCpuShares) { to, v -> to.withCpuShares(v) },
      Simple(HostConfig::getCpuPeriod) { to, v -> to.withCpuPeriod(v) },
      Simple(HostConfig::getCpuQuota) { to, v -> to.withCpuQuota(v) },
      Simple(HostConfig::getCpusetCpus) { to, v -> to.withCpusetCpus(v) },
      Simple(HostConfig::getCpusetMems) { to, v -> to.withCpusetMems(v) },
      Simple(HostConfig::getCpuRealtimeRuntime) { to, v -> to.withCpuRealtimeRuntime(v) },
      Simple(HostConfig::getBlkioWeight) { to, v -> to.withBlkioWeight(v) },
      Simple(HostConfig::getOomKillDisable) { to, v -> to.withOomKillDisable(v) },
      Simple(HostConfig::getExtraHosts) { to, v -> to.withExtraHosts(*v) },
      Simple(HostConfig::getSecurityOpts) { to, v -> to.withSecurityOpts(v) },
      Simple(HostConfig::getPublishAllPorts) { to, v -> to.withPublishAllPorts(v) },
      Simple(HostConfig::getPrivileged) { to, v -> to.withPrivileged(v) },
      Simple(HostConfig::getReadonlyRootfs) { to, v -> to.withReadonlyRootfs(v) },
      Simple(HostConfig::getDns) { to, v -> to.withDns(*v) },
      Simple(HostConfig::getDnsSearch) { to, v -> to.withDnsSearch(*v) },
      Simple(HostConfig::getVolumesFrom) { to, v -> to.withVolumesFrom(*v) },
      Simple(HostConfig::getContainerIDFile) { to, v -> to.withContainerIDFile(v) },
      Simple(HostConfig::getCapAdd) { to, v -> to.withCapAdd(*v) },
      Simple(HostConfig::getCapDrop) { to, v -> to.withCapDrop(*v) },
      Simple(HostConfig::getRestartPolicy) { to, v -> to.withRestartPolicy(v) },
      Simple(HostConfig::getDevices) { to, v -> to.withDevices(*v) },
      Simple(HostConfig::getRuntime) { to, v -> to.withRuntime(v) },
      Simple(HostConfig::getIpcMode) { to, v -> to.withIpcMode(v) },
      Simple(HostConfig::getUlimits) { to, v -> to.withUlimits(v) },
      Simple(HostConfig::getNetworkMode) { to, v -> to.withNetworkMode(v) },
      Simple(HostConfig::getLinks) { to, v -> to.withLinks(*v) },
      Simple(CreateContainerCmdValueTransfersHostConfigValueTransferClosure36(this)::invoke) { to, v -> to.withPortBindings(Ports(*v)) },
      Simple(HostConfig::getLogConfig) { to, v -> to.withLogConfig(v) },
      Simple(HostConfig::getAutoRemove) { to, v -> to.withAutoRemove(v) },
      Simple(HostConfig::getInit) { to, v -> to.withInit(v) },
      Simple(HostConfig::getGroupAdd) { to, v -> to.withGroupAdd(v) },
      Simple(HostConfig::getCgroupParent) { to, v -> to.withCgroupParent(v) },
      Simple(HostConfig::getSysctls) { to, v -> to.withSysctls(v) },
      Simple(HostConfig::getUsernsMode) { to, v -> to.withUsernsMode(v) },
      Simple(HostConfig::getDeviceRequests) { to, v -> to.withDeviceRequests(v) },
    )

    /**
     * Writes go into the target in list order. If one transfer throws, the ones after it do not
     * run, so the target is left partly filled.
     */
    override fun transferFromTo(from: HostConfig, to: HostConfig) {
      transfers.forEach { it.transferFromTo(from, to) }
    }

    /** One binding per host port of each published port; empty when the config publishes none. */
    fun getPortBindingsArray(hostConfig: HostConfig): Array<out PortBinding?> =
      hostConfig.portBindings?.bindings.orEmpty().flatMap { (port, bindings) ->
        bindings.orEmpty().map { PortBinding(it, port) }
      }.toTypedArray()
  }
}
