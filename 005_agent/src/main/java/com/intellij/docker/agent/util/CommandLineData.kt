/*
 * Mutable builder holding a command's arguments, environment variables, working directory,
 * parent-environment type and pty options. Every with and add method mutates this instance and
 * returns it, so calls can be chained. The getters return copies, so later builder calls don't
 * change values that were already read.
 */
package com.intellij.docker.agent.util

class CommandLineData {

  enum class ParentEnvironmentType {
    NONE,
    SYSTEM,
    CONSOLE
  }

  /**
   * Keeps insertion order and allows duplicates.
   */
  private val myParameters = ArrayList<String>()
  /**
   * Keys keep their first insertion order; setting an existing key replaces its value but not its
   * position.
   */
  private val myEnvVars = LinkedHashMap<String, String>()
  var ptyOptions: DockerComposeLocalPtyOptions? = null
    /**
     * Can be changed only through withPtyOptions.
     */
    private set
  var workingDir: String? = null
  var parentEnvironmentType: ParentEnvironmentType? = null

  fun withParentEnvironmentType(parentEnvironmentType: ParentEnvironmentType): CommandLineData {
    this.parentEnvironmentType = parentEnvironmentType
    return this
  }

  fun withWorkDirectory(workingDir: String?): CommandLineData {
    this.workingDir = workingDir
    return this
  }

  fun withPtyOptions(ptyOptions: DockerComposeLocalPtyOptions?): CommandLineData {
    this.ptyOptions = ptyOptions
    return this
  }

  fun addParameter(parameter: String): CommandLineData {
    myParameters.add(parameter)
    return this
  }

  fun addParameters(vararg parameters: String): CommandLineData {
    myParameters.addAll(parameters)
    return this
  }

  fun <E : Collection<String>> addParameters(parameters: E): CommandLineData {
    myParameters.addAll(parameters)
    return this
  }


  fun withEnvironment(key: String, value: String): CommandLineData {
    myEnvVars[key] = value
    return this
  }

  fun withEnvironment(environment: Map<String, String>): CommandLineData {
    myEnvVars.putAll(environment)
    return this
  }

  /**
   * Each access builds a new list, so callers can't modify the internal parameters.
   */
  val parameters: List<String>
    get() = myParameters.toList()

  fun getEnvVars(): Map<String, String> = myEnvVars.toMap()
}
