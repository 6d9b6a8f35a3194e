package com.intellij.docker.agent.util

/** The strings that are not blank. */
fun Iterable<String>.filterBlank(): List<String> = filter { it.isNotBlank() }
