/*
 * Declares the full set of docker build options and leaves it to subclasses to decide how each one
 * is applied to a command of type CMD. createAllHandlers builds one commons-cli Option per flag,
 * with its long name, an optional short name and its argument rules. It passes that Option to the
 * abstract factory for the flag, and the returned handlers form the list the parser base works
 * from. CommaSeparatedListHandler is a shared handler for comma-joined values. buildArgsOption
 * exposes the --build-arg definition without needing an instance.
 */
package com.intellij.docker.agent.cli.model

import java.util.LinkedList
import java.util.function.BiConsumer

import org.apache.commons.cli.Option

abstract class DockerBuildCliParserBase<CMD> : CliParserBase<CMD>() {
  override fun createAllHandlers(): List<CliParserBase.OptionHandler<CMD>> {
    // Handlers are appended in a fixed order, one per option, and the LinkedList keeps that
    // insertion order.
    val result: MutableList<CliParserBase.OptionHandler<CMD>> = LinkedList()
    // --build-arg comes from buildArgsOption, so the definition here matches the one the companion
    // hands out.
    result.add(buildArgs(buildArgsOption()))
    result.add(cacheFrom(CliParserBase.builder13().longOpt("cache-from").hasArg().build()))
    // Passing a string to builder13 also gives the option a short name, so -c and --cpu-shares
    // both reach cpuShares. -m, -q and -o below work the same way.
    result.add(cpuShares(CliParserBase.builder13("c").longOpt("cpu-shares").hasArg().build()))
    result.add(cpusetCpus(CliParserBase.builder13().longOpt("cpuset-cpus").hasArg().build()))
    // hasArg with optionalArg(true) lets the flag stand alone or take one value. The boolean flags
    // --force-rm, --no-cache, --pull, --quiet, --rm and --squash are declared this way.
    result.add(forceRm(CliParserBase.builder13().longOpt("force-rm").hasArg().optionalArg(true).build()))
    result.add(label(CliParserBase.builder13().longOpt("label").hasArg().build()))
    result.add(memory(CliParserBase.builder13("m").longOpt("memory").hasArg().build()))
    result.add(memorySwap(CliParserBase.builder13().longOpt("memory-swap").hasArg().build()))
    result.add(shmSize(CliParserBase.builder13().longOpt("shm-size").hasArg().build()))
    result.add(network(CliParserBase.builder13().longOpt("network").hasArg().build()))
    result.add(noCache(CliParserBase.builder13().longOpt("no-cache").hasArg().optionalArg(true).build()))
    result.add(pull(CliParserBase.builder13().longOpt("pull").hasArg().optionalArg(true).build()))
    result.add(quiet(CliParserBase.builder13("q").longOpt("quiet").hasArg().optionalArg(true).build()))
    result.add(rm(CliParserBase.builder13().longOpt("rm").hasArg().optionalArg(true).build()))
    result.add(target(CliParserBase.builder13().longOpt("target").hasArg().build()))
    result.add(platform(CliParserBase.builder13().longOpt("platform").hasArg().build()))
    result.add(secrets(CliParserBase.builder13().longOpt("secret").hasArg().build()))
    result.add(ssh(CliParserBase.builder13().longOpt("ssh").hasArg().build()))
    result.add(progress(CliParserBase.builder13().longOpt("progress").hasArg().build()))
    result.add(allow(CliParserBase.builder13().longOpt("allow").hasArg().build()))
    result.add(output(CliParserBase.builder13("o").longOpt("output").hasArg().build()))
    result.add(buildContext(CliParserBase.builder13().longOpt("build-context").hasArg().build()))
    result.add(squash(CliParserBase.builder13().longOpt("squash").hasArg().optionalArg(true).build()))
    // --security-opt and --isolation also get optional arguments, even though their handlers are a
    // list type and a single-value type.
    result.add(securityOpt(CliParserBase.builder13().longOpt("security-opt").hasArg().optionalArg(true).build()))
    result.add(isolation(CliParserBase.builder13().longOpt("isolation").hasArg().optionalArg(true).build()))
    return result
  }

  /**
   * Each factory receives the Option built above and returns the handler that applies its values
   * to CMD. The declared return type fixes how values are grouped: one at a time, as a list, as
   * labels, or through the memory handler.
   */
  protected abstract fun ssh(option: Option): CliParserBase.ListHandler<CMD>

  protected abstract fun progress(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun secrets(option: Option): CliParserBase.ListHandler<CMD>

  protected abstract fun buildArgs(option: Option): CliParserBase.LabelListHandler<CMD>

  protected abstract fun cacheFrom(option: Option): CommaSeparatedListHandler<CMD>

  protected abstract fun cpuShares(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun cpusetCpus(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun forceRm(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun label(option: Option): CliParserBase.LabelListHandler<CMD>

  protected abstract fun memory(option: Option): CliParserBase.MemoryOptionHandler<CMD>

  protected abstract fun memorySwap(option: Option): CliParserBase.MemoryOptionHandler<CMD>

  protected abstract fun shmSize(option: Option): CliParserBase.MemoryOptionHandler<CMD>

  protected abstract fun network(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun noCache(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun pull(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun quiet(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun rm(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun target(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun platform(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun allow(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun output(option: Option): CliParserBase.ListHandler<CMD>

  protected abstract fun buildContext(option: Option): CliParserBase.SingleValueHandler<CMD>

  protected abstract fun squash(option: Option): CliParserBase.BooleanOptionHandler<CMD>

  protected abstract fun securityOpt(option: Option): CliParserBase.ListHandler<CMD>

  protected abstract fun isolation(option: Option): CliParserBase.SingleValueHandler<CMD>

  // Splits every value on commas and passes on the non-empty pieces.
  protected class CommaSeparatedListHandler<CMD>(option: Option, setter: BiConsumer<CMD, Array<String>>)
    : CliParserBase.StringListHandler<CMD>(option, setter) {
    // Splits every value and forwards all the pieces in a single call, keeping their order across
    // values.
    override fun handleValueList(values: Array<String>) {
      val pieces: MutableList<String> = LinkedList()
      for (next in values) {
        // split keeps empty strings and dropLastWhile trims only the trailing ones, so the
        // isNotEmpty check below removes the rest. For example, "a,,b," splits into a, "", b, "",
        // becomes a, "", b after trimming, and only a and b are added. An empty value adds
        // nothing.
        for (nextPiece in next.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
          if (nextPiece.isNotEmpty()) {
            pieces.add(nextPiece)
          }
        }
      }
      // When no value has a non-empty piece, the base is still called, with an empty array.
      super.handleValueList(pieces.toTypedArray())
    }
  }

  companion object {
    /**
     * Each call builds a new Option, so callers get separate instances with the same definition.
     */
    fun buildArgsOption(): Option {
      return CliParserBase.builder13().longOpt("build-arg").hasArg().build()
    }
  }
}
