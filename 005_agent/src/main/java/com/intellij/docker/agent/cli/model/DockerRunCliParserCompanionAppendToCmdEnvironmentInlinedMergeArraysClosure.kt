package com.intellij.docker.agent.cli.model

// The new variables to merge into the command's environment.
internal class DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure(private val env: Array<String>) : (Array<String>) -> Array<out String>? {
  /**
   * The current environment is ignored; the merge only needs the new entries.
   */
  override fun invoke(ignored: Array<String>): Array<out String> = env
}
