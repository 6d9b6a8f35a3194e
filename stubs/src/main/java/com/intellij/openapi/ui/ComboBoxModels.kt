// Stand-in for the IDE platform's Swing model helpers.
package com.intellij.openapi.ui

import javax.swing.ListModel

fun <T> ListModel<T>.asSequence(): Sequence<T> = (0 until size).asSequence().map { getElementAt(it) }
