/*
 * Parses one volumes-from value with docker-java; a malformed value becomes an
 * IllegalOptionException whose message quotes the value and the option name.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.model.VolumesFrom

// "container[:ro|rw]"
internal object DockerRunCliParserVolumesFromClosure : (String) -> VolumesFrom {
  override fun invoke(value: String): VolumesFrom =
    try { VolumesFrom.parse(value) } catch (e: IllegalArgumentException) { throw CliParserBase.IllegalOptionException("Illegal value '$value' for '--volumes-from'") }
}
