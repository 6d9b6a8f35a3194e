package com.intellij.clouds.docker.devcontainers.cli.classpath

import com.intellij.clouds.docker.devcontainers.cli.logging.LogRecord

/** The dev containers CLI module that is run on a remote host: classes whose jars make up its class path. */
object DevcontainersCliModule {
  /**
   * Unit's class brings in the jar of the Kotlin standard library.
   */
  fun getDevcontainersCliModuleClasses(): List<Class<*>> = listOf(DevcontainersCliModule::class.java, LogRecord::class.java, Unit::class.java)
}
