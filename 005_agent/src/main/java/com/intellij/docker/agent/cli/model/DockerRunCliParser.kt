/*
 * Turns docker run style command-line options into settings on a docker-java CreateContainerCmd.
 * Each override hands the base class a handler that pairs one option with the setter that writes
 * its parsed value into the command; the parsing itself runs through the inherited doParse. Most
 * setters write into the command's HostConfig or HealthCheck. The companion helpers create and
 * attach these objects on first use, so every later option edits the same object instead of
 * replacing it. Both parse methods let failures out only as ApiTaskException, whether the cause
 * was a ParseException or an IllegalOptionException.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Capability
import com.github.dockerjava.api.model.Device
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.HealthCheck
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.InternetProtocol
import com.github.dockerjava.api.model.LogConfig
import com.github.dockerjava.api.model.LxcConf
import com.github.dockerjava.api.model.Ports
import com.github.dockerjava.api.model.RestartPolicy
import com.github.dockerjava.api.model.VolumesFrom
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.ValueTransfer
import com.intellij.docker.agent.cli.model.handler.CapabilityHandler
import com.intellij.docker.agent.impl.CreateContainerCmdConfig
import com.intellij.docker.agent.settings.DockerPortSpec
import com.intellij.docker.agent.util.nullize
import org.apache.commons.cli.Option
import org.apache.commons.cli.ParseException
import java.util.HashMap
import java.util.function.BiFunction

/**
 * Concrete parser for CreateContainerCmd. Setters target either the command itself (name, user,
 * tty, labels, entrypoint, network aliases, IP addresses, platform) or its lazily created
 * HostConfig or HealthCheck. Options with more involved behaviour are delegated to separate
 * Closure classes.
 */
class DockerRunCliParser : DockerRunCliParserBase<CreateContainerCmd>() {
  @Throws(ApiTaskException::class)
  fun parse(cmd: CreateContainerCmd, optionsLine: Array<String>) {
    try {
      doParse(cmd, optionsLine, false)
    }
    catch (e: ParseException) {
      throw ApiTaskException(e)
    }
    catch (e: IllegalOptionException) {
      throw ApiTaskException(e)
    }
  }

  @Throws(ApiTaskException::class)
  fun parse(optionsLine: Array<String>): CreateContainerCmd {
    try {
      val cmd = CreateContainerCmdConfig()
      doParse(cmd, optionsLine, false)
      return cmd
    }
    catch (e: ParseException) {
      throw ApiTaskException(e)
    }
    catch (e: IllegalOptionException) {
      throw ApiTaskException(e)
    }
  }

  /**
   * EachValueHandler pairs the option with a setter that takes the command and one string. Here
   * the setter is the command's own withName, so HostConfig is not touched.
   */
  override fun name(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withName)
  }

  override fun hostname(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withHostName)
  }

  override fun user(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withUser)
  }

  /**
   * Memory-style options go through MemoryOptionHandler, which hands the setter a Long?. The
   * setters below only forward that value to HostConfig, so no unit conversion happens in them.
   */
  override fun memory(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setMemory)
  }

  override fun memorySwap(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setMemorySwap)
  }

  override fun memorySwappiness(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setMemorySwappiness)
  }

  override fun shmSize(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setShmSize)
  }

  /**
   * The mounts collection built by MountOptionHandler is installed on HostConfig in a single
   * withMounts call.
   */
  override fun mount(option: Option): MountOptionHandler<CreateContainerCmd> {
    return MountOptionHandler<CreateContainerCmd>(option, { cmd, mounts ->
      findOrCreateHostConfig(cmd).withMounts(mounts)
    })
  }

  /**
   * The Option parameter is nullable here, as in the health and realtime factories, and is passed
   * to the handler unchanged.
   */
  override fun tmpfs(option: Option?): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setTmpfs)
  }

  override fun kernelMemory(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setKernelMemory)
  }

  override fun memoryReservation(option: Option): MemoryOptionHandler<CreateContainerCmd> {
    return MemoryOptionHandler<CreateContainerCmd>(option, ::setMemoryReservation)
  }

  override fun cpusetCpus(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setCpusetCpus)
  }

  /**
   * Numeric options use typed handlers (Integer, Long, Double), so each setter already receives a
   * number rather than text.
   */
  override fun cpuShares(option: Option): IntegerOptionHandler<CreateContainerCmd> {
    return IntegerOptionHandler<CreateContainerCmd>(option, ::setCpuShares)
  }

  override fun cpuPeriod(option: Option): LongOptionHandler<CreateContainerCmd> {
    return LongOptionHandler<CreateContainerCmd>(option, ::setCpuPeriod)
  }

  override fun cpuQuota(option: Option): LongOptionHandler<CreateContainerCmd> {
    return LongOptionHandler<CreateContainerCmd>(option, ::setCpuQuota)
  }

  override fun cpusetMems(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setCpusetMems)
  }

  /**
   * The --cpus value is parsed as a Double, and setCpus turns it into a CPU period and quota pair
   * instead of storing it directly.
   */
  override fun cpus(option: Option): DoubleOptionHandler<CreateContainerCmd> {
    return DoubleOptionHandler<CreateContainerCmd>(option, ::setCpus)
  }

  override fun blkioWeight(option: Option): IntegerOptionHandler<CreateContainerCmd> {
    return IntegerOptionHandler<CreateContainerCmd>(option, ::setBlkioWeight)
  }

  override fun oomKillDisable(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option,
                                                        ::setOomKillDisable)
  }

  /**
   * AttachOptionHandler gets one setter per stream, so it can enable stdin, stdout and stderr
   * independently.
   */
  override fun attach(option: Option): AttachOptionHandler<CreateContainerCmd> {
    return AttachOptionHandler<CreateContainerCmd>(
      option,
      CreateContainerCmd::withAttachStdin,
      CreateContainerCmd::withAttachStdout,
      CreateContainerCmd::withAttachStderr)
  }

  /**
   * Detach, interactive, rm, init and the other Closure-based options carry their own logic; this
   * parser only constructs them with the option.
   */
  override fun detach(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return DockerRunCliParserDetachClosure(option)
  }

  override fun tty(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option, CreateContainerCmd::withTty)
  }

  override fun interactive(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return DockerRunCliParserInteractiveClosure(option)
  }

  /**
   * Each --env value first passes through appendSystemValueIfFound, so a bare name can pick up a
   * local value. The mapped array is then merged into the command's environment by
   * appendToCmdEnvironment.
   */
  override fun env(option: Option): ListHandler<CreateContainerCmd> {
    return MappedListHandler<CreateContainerCmd, String>(option,
                                                         String::class.java,
                                                         Companion::appendSystemValueIfFound,
                                                         Companion::appendToCmdEnvironment)
  }

  /**
   * The env-file and label-file closures receive this parser as well as the option.
   */
  override fun envFile(option: Option): EnvFileListHandler {
    return DockerRunCliParserEnvFileClosure(this, option)
  }

  override fun entrypoint(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setEntrypoint)
  }

  override fun workingDir(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withWorkingDir)
  }

  /**
   * Unlike the other list options, each value here maps to an array of ports, not a single
   * element; ExposeHandler flattens them before applying.
   */
  override fun expose(option: Option): ListHandler<CreateContainerCmd> {
    return ExposeHandler(option)
  }

  /**
   * StringListHandler gives its setter every collected value at once as an Array<String>.
   */
  override fun addHost(option: Option): StringListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setAddHost)
  }

  override fun label(option: Option): LabelListHandler<CreateContainerCmd> {
    // Labels are parsed by the label closure and written directly onto the command through
    // withLabels, not onto HostConfig.
    return LabelListHandlerImpl<CreateContainerCmd>(option, DockerRunCliParserLabelClosure,
                                                    CreateContainerCmd::withLabels)
  }

  override fun labelFile(option: Option): LabelFileListHandler {
    return DockerRunCliParserLabelFileClosure(this, option)
  }

  override fun securityOpt(option: Option): ListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setSecurityOpt)
  }

  override fun volume(option: Option): ListHandler<CreateContainerCmd> {
    return DockerRunCliParserVolumeClosure(option)
  }

  /**
   * The lambda installs the parsed links on the shared HostConfig.
   */
  override fun link(option: Option): LinkOptionHandler<CreateContainerCmd, *> {
    return DockerRunCliParserLinkClosure(option) { cmd, links ->
      findOrCreateHostConfig(cmd).withLinks(links)
    }
  }

  override fun lxcConf(option: Option): ListHandler<CreateContainerCmd> {
    // Splits each --lxc-conf value on the first '=' only, so a value part may itself contain '='.
    // Both halves are trimmed of characters up to and including space.
    return MappedListHandler<CreateContainerCmd, LxcConf>(option, LxcConf::class.java, { source: String ->
      val conf = Regex("=").split(source, 2).toTypedArray()
      // For example, "lxc.utsname = box" gives LxcConf("lxc.utsname", "box") and "a=b=c" gives key
      // "a" with value "b=c". A value with no '=' yields one part and fails with
      // IllegalOptionException naming the option and the text.
      return@MappedListHandler if (conf.size == 2) LxcConf(conf[0].trim { it <= ' ' }, conf[1].trim { it <= ' ' }) else throw IllegalOptionException(
        option, source)
    }, ::setLxcConf)
  }

  override fun logDriver(option: Option): SingleValueHandler<CreateContainerCmd> {
    return DockerRunCliParserLogDriverClosure(option)
  }

  override fun logOpt(option: Option): ListHandler<CreateContainerCmd> {
    return DockerRunCliParserLogOptClosure(option)
  }

  override fun macAddress(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withMacAddress)
  }

  /**
   * PortBindingOptionHandler passes parsed DockerPortSpec objects to setPublish, which turns them
   * into docker-java port bindings.
   */
  override fun publish(option: Option): PortBindingOptionHandler<CreateContainerCmd> {
    return PortBindingOptionHandler<CreateContainerCmd>(option, ::setPublish)
  }

  override fun publishAll(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option, ::setPublishAll)
  }

  override fun privileged(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option, ::setPrivileged)
  }

  override fun readOnlyRootfs(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option, ::setReadOnlyRootfs)
  }

  override fun healthCmd(option: Option?): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setHealthCmd)
  }

  /**
   * The boolean's value is ignored by setNoHealthcheck; whenever that setter runs it disables the
   * health check.
   */
  override fun noHealthcheck(option: Option?): BooleanOptionHandler<CreateContainerCmd> {
    return BooleanOptionHandlerImpl<CreateContainerCmd>(option, ::setNoHealthcheck)
  }

  /**
   * DurationHandler hands the duration setters a Long? that is stored as is in the HealthCheck.
   */
  override fun healthInterval(option: Option?): DurationHandler<CreateContainerCmd> {
    return DurationHandler<CreateContainerCmd>(option, ::setHealthInterval)
  }

  override fun healthRetries(option: Option?): IntegerOptionHandler<CreateContainerCmd> {
    return IntegerOptionHandler<CreateContainerCmd>(option, ::setHealthRetries)
  }

  override fun healthStartPeriod(option: Option?): DurationHandler<CreateContainerCmd> {
    return DurationHandler<CreateContainerCmd>(option, ::setHealthStartPeriod)
  }

  override fun healthTimeout(option: Option?): DurationHandler<CreateContainerCmd> {
    return DurationHandler<CreateContainerCmd>(option, ::setHealthTimeout)
  }

  override fun dns(option: Option): StringListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setDns)
  }

  override fun dnsSearch(option: Option): StringListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setDnsSearch)
  }

  override fun volumesFrom(option: Option): MappedListHandler<CreateContainerCmd, *> {
    // The volumes-from closure acts as the mapper from each text value to a VolumesFrom.
    return MappedListHandler<CreateContainerCmd, VolumesFrom>(option, VolumesFrom::class.java, DockerRunCliParserVolumesFromClosure,
                                                              ::setVolumesFrom)
  }

  override fun cidfile(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setCidfile)
  }

  override fun platform(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withPlatform)
  }

  override fun capAdd(option: Option): ListHandler<CreateContainerCmd> {
    // A lambda is used here rather than a function reference, and it forwards the mapped
    // Capability array to setCapAdd; capDrop mirrors this with setCapDrop.
    return CapabilityHandler(option) { cmd, cap -> this.setCapAdd(cmd, cap) }
  }

  override fun capDrop(option: Option): ListHandler<CreateContainerCmd> {
    return CapabilityHandler(option) { cmd, cap -> this.setCapDrop(cmd, cap) }
  }

  override fun cpuRealtimeRuntime(option: Option?): LongOptionHandler<CreateContainerCmd> {
    return LongOptionHandler<CreateContainerCmd>(option, ::setCpuRealtimeRuntime)
  }

  /**
   * The raw string is kept until setRestart, which turns it into a RestartPolicy through
   * RestartPolicy.parse.
   */
  override fun restart(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setRestart)
  }

  override fun network(option: Option): SingleValueHandler<CreateContainerCmd> {
    return DockerRunCliParserNetworkClosure(option)
  }

  override fun networkAlias(option: Option): ListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setNetworkAlias)
  }

  override fun ip(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withIpv4Address)
  }

  override fun ip6(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, CreateContainerCmd::withIpv6Address)
  }

  override fun device(option: Option): MappedListHandler<CreateContainerCmd, Device> {
    return MappedListHandler<CreateContainerCmd, Device>(option, Device::class.java,
                                                         { deviceStr: String -> Device.parse(deviceStr) },
                                                         ::setDevice)
  }

  override fun runtime(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setRuntime)
  }

  override fun rm(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return DockerRunCliParserRmClosure(option)
  }

  override fun ipc(option: Option): IPCOptionHandler<CreateContainerCmd> {
    return IPCOptionHandler<CreateContainerCmd>(option, ::setIpc)
  }

  override fun ulimit(option: Option): UlimitOptionHandler<CreateContainerCmd> {
    return DockerRunCliParserUlimitClosure(option)
  }

  override fun deviceCgroupRuleHandler(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setDeviceCgroupRule)
  }

  override fun groupAdd(option: Option): StringListHandler<CreateContainerCmd> {
    return StringListHandler<CreateContainerCmd>(option, ::setGroupAdd)
  }

  override fun cgroupParent(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setCgroupParent)
  }

  override fun cgroupns(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setCgroupns)
  }

  override fun sysctl(option: Option): SingleValueHandler<CreateContainerCmd> {
    // The lambda captures the option so that setSysctl can name it in the IllegalOptionException
    // it throws for malformed pairs.
    return EachValueHandler<CreateContainerCmd>(option, { cmd, keyValuePair -> setSysctl(option, cmd, keyValuePair) })
  }

  override fun gpus(option: Option): GpuDeviceRequestHandler<CreateContainerCmd> {
    return DockerRunCliParserGpusClosure(option)
  }

  override fun init(option: Option): BooleanOptionHandler<CreateContainerCmd> {
    return DockerRunCliParserInitClosure(option)
  }

  override fun userns(option: Option): SingleValueHandler<CreateContainerCmd> {
    return EachValueHandler<CreateContainerCmd>(option, ::setUserns)
  }

  /**
   * Maps each --expose value to an array of ExposedPort and flattens every array into one list on
   * the command. Parse errors are reported against the option.
   */
  private class ExposeHandler constructor(optionsList: Option) :
    MappedListHandler<CreateContainerCmd, Array<ExposedPort>>(optionsList, Array<ExposedPort>::class.java,
                                                              { text: String -> parseFromString(optionsList, text) },
                                                              ::applyToCmd) {
    companion object {
      /**
       * Shared with setPublish. The protocol text is upper-cased before the enum lookup, so "tcp"
       * and "TCP" both give InternetProtocol.TCP. A name that is not an InternetProtocol constant
       * makes valueOf throw IllegalArgumentException.
       */
      val newExposedPort: BiFunction<String, Int, ExposedPort> = BiFunction { protocol, portNumber ->
        ExposedPort(portNumber, InternetProtocol.valueOf(protocol.uppercase()))
      }

      /**
       * Converts one value through DockerPortSpec.ContainerPortsSpec. An IllegalArgumentException
       * raised inside the try is rethrown as IllegalOptionException carrying the option, the value
       * and the cause.
       */
      private fun parseFromString(option: Option,
                                  value: String): Array<ExposedPort> {
        return try {
          DockerPortSpec.ContainerPortsSpec.fromString(value).toNativeList(newExposedPort).toTypedArray()
        }
        catch (e: IllegalArgumentException) {
          throw IllegalOptionException(option, value, e)
        }
      }

      // every option value may describe several ports, so all of them are flattened into one list
      private fun applyToCmd(cmd: CreateContainerCmd,
                             newPorts: Array<Array<ExposedPort>>) {
        // For example, values giving [80/tcp] and [53/udp, 53/tcp] flatten to [80/tcp, 53/udp,
        // 53/tcp], keeping both the value order and the order within each value.
        val tmp: MutableList<ExposedPort> = ArrayList()
        for (e in newPorts) {
          tmp.addAll(listOf(*e))
        }

        val mergedPorts: Array<ExposedPort> = tmp.toTypedArray()
        // All ports from every value reach the command in this single withExposedPorts call.
        cmd.withExposedPorts(*mergedPorts)
      }
    }
  }



  /**
   * These helpers are statics, so the closures can reach the internal ones without a parser
   * instance.
   */
  companion object {
    // a bare variable name takes its value from the local environment or system properties, if present
    internal fun appendSystemValueIfFound(varDeclaration: String): String {
      // A value containing '=' is passed on unchanged, even when its value part is empty.
      if (!varDeclaration.contains("=")) {
        // The environment variable is checked first; the system property is consulted only when
        // nullize returns null for the env value. For example, "FOO" with FOO=bar in the
        // environment becomes "FOO=bar", and when neither source yields a value it stays "FOO".
        val localSystemValue = nullize(
          System.getenv(varDeclaration)) ?: nullize(System.getProperty(varDeclaration))
        if (localSystemValue != null) {
          return varDeclaration + "=" + localSystemValue
        }
      }
      return varDeclaration
    }

    internal fun appendToCmdEnvironment(cmd: CreateContainerCmd, env: Array<String>) {
      // The mapped values and the command go to a CombiningListTransfer built from three merge
      // closures. That transfer decides how the new entries combine with the command's existing
      // environment.
      ValueTransfer.CombiningListTransfer(DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure(env),
                                          DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure2(),
                                          DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure3()).transferFromTo(env, cmd)
    }

    /**
     * withLogConfig is called even when a LogConfig already exists. Either way, the returned
     * object is the one HostConfig holds, so callers can mutate it directly.
     */
    internal fun getOrCreateLogConfig(cmd: CreateContainerCmd): LogConfig {
      val hostConfig = findOrCreateHostConfig(cmd)
      val logConfig = hostConfig.logConfig ?: LogConfig()
      hostConfig.withLogConfig(logConfig)
      return logConfig
    }

    /**
     * Creates and attaches a HealthCheck only when the command has none, so the health setters all
     * write into the same instance.
     */
    private fun findOrCreateHealthcheck(cmd: CreateContainerCmd): HealthCheck {
      var healthCheck = cmd.healthcheck
      if (healthCheck == null) {
        healthCheck = HealthCheck()
        cmd.withHealthcheck(healthCheck)
      }
      return healthCheck
    }

    /**
     * Attaches a new HostConfig before returning it; without this step, values set on a fresh
     * config would never reach the command. Nearly every setter below goes through here.
     */
    internal fun findOrCreateHostConfig(cmd: CreateContainerCmd): HostConfig {
      var hostConfig = cmd.hostConfig
      if (hostConfig == null) {
        hostConfig = HostConfig()
        cmd.withHostConfig(hostConfig)
      }
      return hostConfig
    }
  }

  /**
   * The memory, CPU, blkio and OOM setters below each forward one value to the matching HostConfig
   * field, so a repeated option overwrites the earlier value.
   */
  private fun setMemory(cmd: CreateContainerCmd, value: Long?) {
    findOrCreateHostConfig(cmd).withMemory(value)
  }

  private fun setMemorySwap(cmd: CreateContainerCmd, value: Long?) {
    findOrCreateHostConfig(cmd).withMemorySwap(value)
  }

  private fun setMemorySwappiness(cmd: CreateContainerCmd, value: Long?) {
    findOrCreateHostConfig(cmd).withMemorySwappiness(value)
  }

  private fun setShmSize(cmd: CreateContainerCmd, size: Long?) {
    findOrCreateHostConfig(cmd).withShmSize(size)
  }

  // accepts "path" or "path:options"
  private fun setTmpfs(cmd: CreateContainerCmd, tmpfs: String) {
    val hostConfig = findOrCreateHostConfig(cmd)
    val tmpfsMap = hostConfig.tmpFs ?: emptyMap();
    // Counts colons to pick a form. For example, "/run" gives ("/run", "") and "/run:rw,size=64m"
    // gives ("/run", "rw,size=64m"). Two or more colons throw.
    val tmpfsProp = when (tmpfs.count { it == ':' }) {
      0 -> Pair(tmpfs, "")
      1 -> Pair(tmpfs.substringBefore(':'), tmpfs.substringAfter(':'))
      else -> throw IllegalOptionException("'--tmpfs' has too many colons")
    }
    // plus builds a new map; a path already present takes the new options.
    hostConfig.withTmpFs(tmpfsMap.plus(tmpfsProp))
  }

  private fun setKernelMemory(cmd: CreateContainerCmd, size: Long?) {
    findOrCreateHostConfig(cmd).withKernelMemory(size)
  }

  private fun setMemoryReservation(cmd: CreateContainerCmd, size: Long?) {
    findOrCreateHostConfig(cmd).withMemoryReservation(size)
  }

  private fun setCpusetCpus(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withCpusetCpus(value)
  }

  private fun setCpuShares(cmd: CreateContainerCmd, value: Int?) {
    findOrCreateHostConfig(cmd).withCpuShares(value)
  }

  private fun setCpuPeriod(cmd: CreateContainerCmd, value: Long?) {
    findOrCreateHostConfig(cmd).withCpuPeriod(value)
  }

  private fun setCpuQuota(cmd: CreateContainerCmd, quota: Long?) {
    findOrCreateHostConfig(cmd).withCpuQuota(quota)
  }

  private fun setCpusetMems(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withCpusetMems(value)
  }

  // the CPU ratio is expressed as a quota relative to a fixed period
  private fun setCpus(cmd: CreateContainerCmd, ratio: Double) {
    if (ratio < 0.0) throw IllegalOptionException("'--cpus' value should not be negative")
    val defaultPeriod = 100000
    findOrCreateHostConfig(cmd)
      .withCpuPeriod(defaultPeriod.toLong())
      .withCpuQuota((ratio * defaultPeriod).toInt().toLong());
  }

  private fun setBlkioWeight(cmd: CreateContainerCmd, value: Int?) {
    findOrCreateHostConfig(cmd).withBlkioWeight(value)
  }

  private fun setOomKillDisable(cmd: CreateContainerCmd, value: Boolean?) {
    findOrCreateHostConfig(cmd).withOomKillDisable(value)
  }

  private fun setEntrypoint(obj: CreateContainerCmd, entrypoint: String) {
    // The whole string is passed as a single entrypoint element; this setter does not split it on
    // spaces.
    obj.withEntrypoint(entrypoint)
  }

  private fun setAddHost(cmd: CreateContainerCmd, values: Array<String>) {
    findOrCreateHostConfig(cmd).withExtraHosts(*values)
  }

  private fun setSecurityOpt(cmd: CreateContainerCmd, values: Array<String>) {
    // The values are copied into a new ArrayList before they are handed to HostConfig.
    findOrCreateHostConfig(cmd).withSecurityOpts(ArrayList(listOf(*values)))
  }

  private fun setLxcConf(cmd: CreateContainerCmd, value: Array<LxcConf>) {
    findOrCreateHostConfig(cmd).withLxcConf(value)
  }

  private fun setPublish(cmd: CreateContainerCmd, specs: Array<DockerPortSpec>) {

    // A fresh Ports object is filled from every spec in this call and then installed. The port
    // bindings therefore come only from the specs passed in this call.
    val ports = Ports()
    for (nextSpec in specs) {
      // Each spec expands to a map from ExposedPort, built by the shared protocol-aware factory,
      // to a host Binding of IP and port. Every entry is then bound into ports.
      val tmp = nextSpec.toNativeMap(ExposeHandler.Companion.newExposedPort) { ip, port -> Ports.Binding(ip, port) }
      tmp.forEach { (k, v) -> ports.bind(k, v) }
    }
    findOrCreateHostConfig(cmd).withPortBindings(ports)
  }

  private fun setPublishAll(cmd: CreateContainerCmd, value: Boolean?) {
    findOrCreateHostConfig(cmd).withPublishAllPorts(value)
  }

  private fun setPrivileged(cmd: CreateContainerCmd, value: Boolean?) {
    findOrCreateHostConfig(cmd).withPrivileged(value)
  }

  private fun setReadOnlyRootfs(cmd: CreateContainerCmd, enabled: Boolean?) {
    findOrCreateHostConfig(cmd).withReadonlyRootfs(enabled)
  }

  private fun setHealthCmd(cmd: CreateContainerCmd, text: String) {
    val check = findOrCreateHealthcheck(cmd)
    // CMD-SHELL makes Docker run the text through the container's shell. The test list is
    // overwritten, so this and setNoHealthcheck replace each other, and whichever runs last
    // decides the result.
    check.withTest(listOf("CMD-SHELL", text))
  }

  private fun setNoHealthcheck(cmd: CreateContainerCmd, ignored: Boolean?) {
    // The NONE test disables the health check inherited from the image. Interval, retries and
    // timeouts set by other options stay on the object.
    findOrCreateHealthcheck(cmd).withTest(listOf("NONE"))
  }

  /**
   * The parameter name marks the duration as nanoseconds, the unit of Docker's HealthCheck fields.
   * The same holds for the start period and timeout below.
   */
  private fun setHealthInterval(cmd: CreateContainerCmd, nanos: Long?) {
    findOrCreateHealthcheck(cmd).withInterval(nanos)
  }

  private fun setHealthRetries(cmd: CreateContainerCmd, integer: Int?) {
    findOrCreateHealthcheck(cmd).withRetries(integer)
  }

  private fun setHealthStartPeriod(cmd: CreateContainerCmd, nanos: Long?) {
    findOrCreateHealthcheck(cmd).withStartPeriod(nanos)
  }

  private fun setHealthTimeout(cmd: CreateContainerCmd, nanos: Long?) {
    findOrCreateHealthcheck(cmd).withTimeout(nanos)
  }

  private fun setDns(cmd: CreateContainerCmd, value: Array<String>) {
    findOrCreateHostConfig(cmd).withDns(*value)
  }

  private fun setDnsSearch(cmd: CreateContainerCmd, value: Array<String>) {
    findOrCreateHostConfig(cmd).withDnsSearch(*value)
  }

  private fun setVolumesFrom(cmd: CreateContainerCmd, value: Array<VolumesFrom>) {
    findOrCreateHostConfig(cmd).withVolumesFrom(*value)
  }

  private fun setCidfile(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withContainerIDFile(value)
  }

  private fun setCapAdd(cmd: CreateContainerCmd, cap: Array<Capability>) {
    findOrCreateHostConfig(cmd).withCapAdd(*cap)
  }

  private fun setCapDrop(cmd: CreateContainerCmd, cap: Array<Capability>) {
    findOrCreateHostConfig(cmd).withCapDrop(*cap)
  }

  /**
   * Unlike the other numeric setters, this one takes a non-null Long, measured in microseconds.
   */
  private fun setCpuRealtimeRuntime(cmd: CreateContainerCmd, microseconds: Long) {
    findOrCreateHostConfig(cmd).withCpuRealtimeRuntime(microseconds)
  }

  private fun setRestart(cmd: CreateContainerCmd, restart: String) {
    // Parsing happens only when the setter runs, so a malformed policy surfaces from
    // RestartPolicy.parse at that point.
    findOrCreateHostConfig(cmd).withRestartPolicy(RestartPolicy.parse(restart))
  }

  private fun setNetworkAlias(obj: CreateContainerCmd, aliases: Array<String>) {
    // Network aliases are set on the command itself, not on HostConfig.
    obj.withAliases(*aliases)
  }

  private fun setDevice(cmd: CreateContainerCmd, devices: Array<Device>) {
    findOrCreateHostConfig(cmd).withDevices(*devices)
  }

  private fun setRuntime(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withRuntime(value)
  }

  private fun setIpc(cmd: CreateContainerCmd, ipcMode: String) {
    findOrCreateHostConfig(cmd).withIpcMode(ipcMode)
  }

  // the new rule goes first, followed by the already configured ones
  private fun setDeviceCgroupRule(cmd: CreateContainerCmd, value: String) {
    val config = findOrCreateHostConfig(cmd)
    // For example, with existing rules [r1] a new value r2 gives [r2, r1]. Null entries in the
    // existing list are dropped, and a missing list counts as empty.
    config.withDeviceCgroupRules(listOf(value) + (config.deviceCgroupRules?.filterNotNull() ?: emptyList()))
  }

  private fun setGroupAdd(cmd: CreateContainerCmd, value: Array<String>) {
    findOrCreateHostConfig(cmd).withGroupAdd(listOf(*value))
  }

  private fun setCgroupParent(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withCgroupParent(value)
  }

  private fun setCgroupns(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withCgroupnsMode(value)
  }

  private fun setSysctl(option: Option, cmd: CreateContainerCmd, keyValuePair: String?) {
    // Null or empty input is rejected before splitting, and the exception names the option.
    if (keyValuePair.isNullOrEmpty()) {
      throw IllegalOptionException(option, keyValuePair)
    }

    // Splits on the first '=' only. For example, "net.core.somaxconn=1024" gives key
    // "net.core.somaxconn" and value "1024", while a value with no '=' gives one part and is
    // rejected below.
    val sysctl = Regex("=").split(keyValuePair, 2)
      .toTypedArray()
    if (sysctl.size != 2) {
      throw IllegalOptionException(option, keyValuePair)
    }

    // An existing sysctls map is edited in place. Otherwise a new HashMap is attached first, so
    // the put below reaches the HostConfig in both cases.
    val sysCtls = findOrCreateHostConfig(cmd).sysctls ?: run {
      val tmpSysctls: MutableMap<String, String> = HashMap()
      findOrCreateHostConfig(cmd).withSysctls(tmpSysctls)
      tmpSysctls
    }

    // A key that is given again overwrites its earlier value.
    sysCtls[sysctl[0]] = sysctl[1]
  }

  private fun setUserns(cmd: CreateContainerCmd, value: String) {
    findOrCreateHostConfig(cmd).withUsernsMode(value)
  }
}
