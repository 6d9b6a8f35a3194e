package com.intellij.docker.agent.util

/** The text without one pair of surrounding double or single quotes; unchanged when it is not quoted so. */
fun String.unquote(): String =
  if (length >= 2 && (first() == '"' || first() == '\'') && last() == first()) substring(1, length - 1) else this
