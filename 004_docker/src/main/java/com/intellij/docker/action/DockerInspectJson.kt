package com.intellij.docker.action

import com.intellij.docker.runtimes.DockerPhysicalRuntime
import com.intellij.docker.utils.awaitOnIO

/** The engine's inspect output of the runtime's object, fetched off the caller's thread. */
internal suspend fun inspectJsonSuspending(runtime: DockerPhysicalRuntime<*>): String = runtime.inspectJson().awaitOnIO()
