/*
 * Runs a credential helper executable through the docker CLI facade and returns the first line it
 * prints. When input is given, it is written to a temp file whose path is handed to the process.
 * These files are cached by their exact contents and reused while they still exist. Each file is
 * set to be deleted when the JVM exits.
 */
package com.intellij.docker.agent.auth

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.cli.ProcessResult
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class DockerHelperRunner(private val cliFacade: DockerCliFacade) {
  private val cachedInputFiles: MutableMap<String, File> = mutableMapOf()

  @Throws(IOException::class)
  internal suspend fun executeCredentialsHelper(helperPath: String, args: List<String>, optionalInput: String? = null): String {
    // Without input, inputFile stays null and no file is created.
    val inputFile = optionalInput?.let { getInputFile(optionalInput).toPath() }
    val cli: Cli = cliFacade.general(helperPath)

    val process: AsyncCliProcess<ProcessResult> = cli.execAsyncWithResult(args, emptyMap(), inputFile = inputFile)
    val result: ProcessResult = process.await()

    // A non-zero exit becomes an IOException that carries the helper's stderr lines joined by
    // newlines.
    if (result.exitCode != 0) {
      throw IOException(
        "Helper process exited with non zero exit code: ${result.exitCode}. Error: ${result.stdErr.joinToString("\n")}")
    }

    // Only the first stdout line is returned. Empty output is an error.
    return result.stdOut.firstOrNull() ?: throw IOException("Helper process has not produced any output: `$helperPath $args`")
  }

  @Throws(IOException::class)
  private fun getInputFile(contents: String): File {
    val file = cachedInputFiles[contents]
    // A cached file that has been removed from disk is rewritten, and its map entry is replaced.
    if (file != null && file.exists()) return file

    val newFile = prepareInputFile(contents)
    cachedInputFiles[contents] = newFile

    return newFile
  }

  companion object {
    @Throws(IOException::class)
    private fun prepareInputFile(contents: String): File {
      val file = prepareTempPath("in").toFile()
      // Writing a one-element collection stores the contents followed by a line separator.
      Files.write(file.toPath(), java.util.Collections.singleton(contents))
      file.deleteOnExit()

      return file
    }

    @Throws(IOException::class)
    private fun prepareTempPath(suffix: String): Path {
      // The file name starts with the class's simple name and ends with "in", with no dot.
      return Files.createTempFile(DockerAuthProvider.Default::class.java.simpleName, suffix)
    }
  }
}
