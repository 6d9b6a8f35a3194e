/*
 * Lets a parser that reads from a Reader also parse from a file path. The path overloads of
 * parseBean and parseVersion open the file through createReader and pass it to the abstract Reader
 * overloads, so implementers only write those two.
 */
package com.intellij.docker.agent.compose.parser

import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.beans.DockerComposeVersion
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.StandardCharsets

interface DockerComposeConfigurationStreamParser : DockerComposeConfigurationSimpleParser {
  @Throws(IOException::class)
  override fun parseBean(path: String): DockerComposeConfiguration {
    // The reader is closed as soon as this returns or throws, so the Reader overload must finish
    // all reading before it returns.
    return createReader(path) { reader -> parseBean(reader) }
  }

  /**
   * Implementers must not keep the reader after returning, because createReader closes it.
   */
  @Throws(IOException::class)
  fun parseBean(reader: Reader): DockerComposeConfiguration

  @Throws(IOException::class)
  override fun parseVersion(path: String): DockerComposeVersion {
    return createReader(path) { reader -> parseVersion(reader) }
  }

  @Throws(IOException::class)
  fun parseVersion(reader: Reader): DockerComposeVersion

  /** Opens the file at [path] as UTF-8 text, passes it to [function] and closes it afterwards. */
  @Throws(IOException::class)
  private fun <T> createReader(path: String, function: (Reader) -> T): T {
    // FileInputStream throws FileNotFoundException, an IOException, for a missing path, and use
    // closes the whole chain, file stream included, even when function throws.
    return BufferedReader(InputStreamReader(FileInputStream(path), StandardCharsets.UTF_8)).use(function)
  }
}
