/*
 * Checks docker build command-line options by parsing them into a NormalizedCommandLine through
 * the handlers this class supplies for each option. getHandlers gives the inherited parser the
 * list built by createAllHandlers. Each override below picks a NormalizedCommandLine printer type
 * for its option: single value, boolean, string list, label list or memory size.
 * tryValidateCliOptions is the entry point: it runs doParse over the argument array with the
 * strict flag and returns the filled NormalizedCommandLine. The allow option is the only one with
 * an extra value check before recording.
 */
package com.intellij.docker.agent.cli.model

import org.apache.commons.cli.Option
import org.apache.commons.cli.ParseException

/**
 * strict is passed to doParse on every call, and the parser base decides what it changes.
 */
class DockerBuildCliValidator(private val strict: Boolean = true) : DockerBuildCliParserBase<NormalizedCommandLine>(),
  NormalizedCommandLine.CliValidator {
  override fun getHandlers(): List<CliParserBase.OptionHandler<NormalizedCommandLine>> = createAllHandlers()

  /**
   * Each call starts from a new NormalizedCommandLine, so values never carry over between calls. A
   * ParseException thrown by any handler ends the call without a result.
   */
  override fun tryValidateCliOptions(optionsLine: Array<String>): NormalizedCommandLine {
    return NormalizedCommandLine().apply { doParse(this, optionsLine, strict) }
  }

  /**
   * Build args use the same label-list printer as label and output.
   */
  override fun buildArgs(option: Option): CliParserBase.LabelListHandler<NormalizedCommandLine> = NormalizedCommandLine.LabelListPrinter(
    option)

  /**
   * This is the only handler here not built from a NormalizedCommandLine printer. The lambda
   * receives the list of values and registers them under this option in one registerMany call.
   */
  override fun cacheFrom(option: Option): DockerBuildCliParserBase.CommaSeparatedListHandler<NormalizedCommandLine> =
    DockerBuildCliParserBase.CommaSeparatedListHandler(
      option) { normalizedCommandLine, vals -> normalizedCommandLine.registerMany(option, vals) }

  override fun cpuShares(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun progress(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun cpusetCpus(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun secrets(option: Option): CliParserBase.ListHandler<NormalizedCommandLine> = NormalizedCommandLine.StringListPrinter(
    option)

  override fun ssh(option: Option): CliParserBase.ListHandler<NormalizedCommandLine> = NormalizedCommandLine.StringListPrinter(option)

  override fun forceRm(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  override fun label(option: Option): CliParserBase.LabelListHandler<NormalizedCommandLine> = NormalizedCommandLine.LabelListPrinter(
    option)

  /**
   * memory, memorySwap and shmSize share the memory printer.
   */
  override fun memory(option: Option): CliParserBase.MemoryOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.MemoryOptionPrinter(
    option)

  override fun memorySwap(option: Option): CliParserBase.MemoryOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.MemoryOptionPrinter(
    option)

  override fun shmSize(option: Option): CliParserBase.MemoryOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.MemoryOptionPrinter(
    option)

  override fun network(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun noCache(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  override fun pull(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  override fun quiet(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  override fun rm(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  override fun target(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun platform(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  /**
   * For example, "Network.Host" passes because it is lowercased before the check. "device" throws
   * ParseException("Unrecognized argument: device") before anything is recorded. A null argument
   * stays null after the safe call, is not in the list, and also throws.
   */
  override fun allow(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> {
    return object : NormalizedCommandLine.SingleValuePrinter(option) {
      override fun handleEachValue(argument: String?) {
        if (containsNotAllowedValue(argument)) {
          throw ParseException("Unrecognized argument: $argument")
        }
        // This is reached only for accepted values, which are then handled as an ordinary single
        // value.
        super.handleEachValue(argument)
      }

      // only these entitlements are accepted, case-insensitively
      private fun containsNotAllowedValue(argument: String?) =
        argument?.lowercase() !in listOf("network.host", "security.insecure")
    }
  }

  /**
   * The declared type is ListHandler, but output values go through the label-list printer.
   */
  override fun output(option: Option): CliParserBase.ListHandler<NormalizedCommandLine> = NormalizedCommandLine.LabelListPrinter(
    option)

  override fun buildContext(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)

  override fun squash(option: Option): CliParserBase.BooleanOptionHandler<NormalizedCommandLine> = NormalizedCommandLine.BooleanValuePrinter(
    option)

  /**
   * Like secrets and ssh, security options are kept as a plain string list.
   */
  override fun securityOpt(option: Option): CliParserBase.ListHandler<NormalizedCommandLine> = NormalizedCommandLine.StringListPrinter(
    option)

  override fun isolation(option: Option): CliParserBase.SingleValueHandler<NormalizedCommandLine> = NormalizedCommandLine.SingleValuePrinter(
    option)
}
