package com.intellij.docker.agent.impl

/** The outcome of an engine call: its value or the exception it failed with. */
typealias DockerResult<T> = Result<T>
