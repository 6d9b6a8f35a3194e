package com.intellij.docker.utils

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe

/** A new terminal pipe with a TTY, living in the plug-in's main coroutine scope. */
fun makeTerminalPipeWithTty(): DockerTerminalPipe.WithTty = DockerTerminalPipe.WithTty(DockerMainCoroutineScopeHolder.getInstance().scope)
