package com.intellij.docker.cli

import com.intellij.openapi.diagnostic.Logger

/** Log of the CLI executors: their output lands here when verbose logging is on. */
internal val logger: Logger = Logger.getInstance(CliExecutor::class.java)
