package com.intellij.docker.agent.util

import java.nio.file.Path

/** The path with `/` separators, as the engine and containers read it. */
fun String.toSystemIndependentName(): String = replace('\\', '/')

/**
 * Only backslashes change, so a drive letter stays: C:\a\b becomes C:/a/b.
 */
fun Path.getSystemIndependentPathString(): String = toString().toSystemIndependentName()

/** The string prefixed with [prefix] unless it already starts with it: "sub".withStringBefore("/") is "/sub". */
fun String.withStringBefore(prefix: String): String = if (startsWith(prefix)) this else prefix + this
