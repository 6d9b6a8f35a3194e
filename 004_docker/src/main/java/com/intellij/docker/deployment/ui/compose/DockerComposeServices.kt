package com.intellij.docker.deployment.ui.compose

/** The services field's text: service names separated by commas (blanks around them dropped). */
internal fun parseServices(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

internal fun joinServices(services: List<String>): String = services.joinToString(", ")

/** The set without [element], or the set itself when there is no element. */
internal fun <T> Set<T>.minusIfNotNull(element: T?): Set<T> = if (element == null) this else this - element
