package com.intellij.docker.utils

/** The rest of the string after [prefix], or null when it does not start with it. */
fun String.substringAfterPrefix(prefix: String): String? = if (startsWith(prefix)) substring(prefix.length) else null

/** The text without surrounding whitespace; null stays null. */
fun safeTrim(text: String?): String? = text?.trim()
