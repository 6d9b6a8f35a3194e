package com.intellij.docker.agent.util

/** Null for a null or empty string, the string otherwise. */
fun nullize(value: String?): String? = if (value.isNullOrEmpty()) null else value
