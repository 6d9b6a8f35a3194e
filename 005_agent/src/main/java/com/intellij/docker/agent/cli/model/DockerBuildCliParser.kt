/*
 * Maps docker build command-line options onto a docker-java BuildImageCmd. The base class defines
 * the option set and calls the factory methods here to get one handler per option. Each handler
 * wraps a lambda that passes the parsed value to the command's matching with-setter. Options that
 * have no BuildImageCmd setter get handlers whose lambda throws UnsupportedOperationException, so
 * using one fails instead of being silently dropped. parse is the entry point and turns the base
 * parser's own errors into ApiTaskException.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.BuildImageCmd
import com.intellij.docker.agent.ApiTaskException
import org.apache.commons.cli.Option
import org.apache.commons.cli.ParseException

class DockerBuildCliParser : DockerBuildCliParserBase<BuildImageCmd>() {
  @Throws(ApiTaskException::class)
  fun parse(cmd: BuildImageCmd?, optionsLine: Array<String>?) {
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

  override fun buildArgs(option: Option): LabelListHandler<BuildImageCmd> {
    // Build args use a separate closure class instead of a lambda, so that class decides which
    // setter is called.
    return DockerBuildCliParserBuildArgsClosure(option)
  }

  override fun secrets(option: Option): ListHandler<BuildImageCmd> {
    // BuildImageCmd has no setter for --secret, so this handler throws as soon as it is given
    // values.
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'secret' argument does not supported in docker-java")
    }
  }

  override fun progress(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'progress' argument does not supported in docker-java")
    }
  }

  override fun ssh(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'ssh' argument does not supported in docker-java")
    }
  }

  override fun cacheFrom(option: Option): CommaSeparatedListHandler<BuildImageCmd> {
    // The values reach this lambda after CommaSeparatedListHandler has split them on commas. toSet
    // drops duplicates, so "--cache-from a,b --cache-from a" sets {a, b}. A null array is passed
    // on as null.
    return CommaSeparatedListHandler(option) { cmd, strings -> cmd.withCacheFrom(strings?.toSet()) }
  }

  override fun cpuShares(option: Option): EachValueHandler<BuildImageCmd> {
    // The return type narrows the base's SingleValueHandler to EachValueHandler, which a Kotlin
    // override may do.
    return EachValueHandler(option) { cmd, value -> cmd.withCpushares(value) }
  }

  override fun cpusetCpus(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { cmd, value -> cmd.withCpusetcpus(value) }
  }

  override fun forceRm(option: Option): BooleanOptionHandler<BuildImageCmd> {
    // The base declares --force-rm with an optional argument, so it may appear bare or with a
    // value. BooleanOptionHandlerImpl turns either form into the value given to withForcerm.
    return BooleanOptionHandlerImpl(option) { cmd, value -> cmd.withForcerm(value) }
  }

  override fun label(option: Option): LabelListHandler<BuildImageCmd> {
    // The invoke function of DockerBuildCliParserLabelClosure parses the labels, and the collected
    // result is set in one withLabels call.
    return LabelListHandlerImpl(option, DockerBuildCliParserLabelClosure::invoke) { cmd, labels -> cmd.withLabels(labels) }
  }

  override fun memory(option: Option): MemoryOptionHandler<BuildImageCmd> {
    // The lambda receives the value as MemoryOptionHandler produces it. The same handler type
    // serves --memory-swap and --shm-size below.
    return MemoryOptionHandler(option) { cmd, value -> cmd.withMemory(value) }
  }

  override fun memorySwap(option: Option): MemoryOptionHandler<BuildImageCmd> {
    return MemoryOptionHandler(option) { cmd, value -> cmd.withMemswap(value) }
  }

  override fun shmSize(option: Option): MemoryOptionHandler<BuildImageCmd> {
    return MemoryOptionHandler(option) { cmd, value -> cmd.withShmsize(value) }
  }

  override fun network(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { cmd, value -> cmd.withNetworkMode(value) }
  }

  override fun noCache(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { cmd, value -> cmd.withNoCache(value) }
  }

  override fun pull(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { cmd, value -> cmd.withPull(value) }
  }

  override fun quiet(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { cmd, value -> cmd.withQuiet(value) }
  }

  override fun rm(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { cmd, value -> cmd.withRemove(value) }
  }

  override fun target(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { cmd, value -> cmd.withTarget(value) }
  }

  override fun platform(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { cmd, value -> cmd.withPlatform(value) }
  }

  override fun allow(option: Option): SingleValueHandler<BuildImageCmd> {
    // Like the other throwing handlers, --allow is still registered in the base's list, so it is
    // recognised as an option and only applying it fails.
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'allow' argument does not supported in docker-java")
    }
  }

  override fun output(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'output' argument does not supported in docker-java")
    }
  }

  override fun buildContext(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'build-context' argument does not supported in docker-java")
    }
  }

  override fun squash(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { _, _ ->
      throw UnsupportedOperationException("'squash' argument does not supported in docker-java")
    }
  }

  override fun securityOpt(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'security-opt' argument does not supported in docker-java")
    }
  }

  override fun isolation(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'isolation' argument does not supported in docker-java")
    }
  }
}
