package com.intellij.docker.ui.fragmentedDialog

/** Marks the builders of a [FragmentedDialog], so that a nested builder block doesn't reach the outer builder. */
@DslMarker
annotation class FragmentedDialogDsl
