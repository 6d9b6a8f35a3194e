package com.intellij.docker.settings

/** A command saved for exec in containers; rows of the manage dialog edit [command] in place. */
data class ExecCommand(var command: String)
