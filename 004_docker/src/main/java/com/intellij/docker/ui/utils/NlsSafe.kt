package com.intellij.docker.ui.utils

/** Marks a string as safe to show untranslated (an id, a name, a command-line flag); the text itself is unchanged. */
fun String.asNlsSafe(): String = this

/**
 * Same as [asNlsSafe]: returns the receiver unchanged.
 */
fun String.nlsSafe(): String = this
