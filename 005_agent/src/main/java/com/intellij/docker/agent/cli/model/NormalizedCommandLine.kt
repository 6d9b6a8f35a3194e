package com.intellij.docker.agent.cli.model

import org.apache.commons.cli.Option

/**
 * The options of a validated command line in one normal form: each option under its long name with the values it was
 * given, in the order the parser's handlers ran.
 */
class NormalizedCommandLine {
  /**
   * Insertion order keeps options in the order they were first registered.
   */
  private val values = LinkedHashMap<String, MutableList<String>>()

  /** The long option names with their values. */
  val options: Map<String, List<String>> get() = values

  fun registerMany(option: Option, vals: Array<out String>) {
    // Repeated options append to one list under the long name.
    values.getOrPut(option.longOpt) { mutableListOf() }.addAll(vals)
  }

  fun register(option: Option, value: String?) {
    // A null value still creates the option's entry, just with no value added.
    registerMany(option, listOfNotNull(value).toTypedArray())
  }

  /** Checks an options line against a parser's options. */
  interface CliValidator {
    fun getHandlers(): List<CliParserBase.OptionHandler<NormalizedCommandLine>>

    fun tryValidateCliOptions(optionsLine: Array<String>): NormalizedCommandLine
  }

  open class SingleValuePrinter(option: Option) : CliParserBase.SingleValueHandler<NormalizedCommandLine>(option) {
    override fun handleEachValue(argument: String?) {
      // A missing argument is rejected instead of being registered as an empty entry.
      if (argument == null) throw CliParserBase.IllegalOptionException(option, null)
      cmd.register(option, argument)
    }
  }

  open class StringListPrinter(option: Option) : CliParserBase.ListHandler<NormalizedCommandLine>(option) {
    override fun handleValueList(values: Array<String>) {
      cmd.registerMany(option, values)
    }
  }

  open class LabelListPrinter(option: Option) : CliParserBase.LabelListHandler<NormalizedCommandLine>(option) {
    override fun handleLabels(labels: Map<String, String>) {
      // Labels become "key=value" strings, so {a=1} gives "a=1".
      cmd.registerMany(option, labels.map { (key, value) -> "$key=$value" }.toTypedArray())
    }
  }

  /** Flags are registered as "true" or "false". */
  open class BooleanValuePrinter(option: Option) : CliParserBase.BooleanOptionHandler<NormalizedCommandLine>(option) {
    override fun handleValue(value: Boolean) {
      cmd.register(option, value.toString())
    }
  }

  /** Sizes are registered in bytes. */
  open class MemoryOptionPrinter(option: Option) : CliParserBase.MemoryOptionHandler<NormalizedCommandLine>(option) {
    override fun handleMemory(bytes: Long) {
      cmd.register(option, bytes.toString())
    }
  }
}
