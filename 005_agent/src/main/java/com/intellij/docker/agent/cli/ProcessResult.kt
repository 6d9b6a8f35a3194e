package com.intellij.docker.agent.cli

/** Exit code and output lines of a finished CLI process. */
data class ProcessResult(val exitCode: Int, val stdOut: List<String>, val stdErr: List<String>)
