package com.intellij.docker.utils

/** A pair whose parts can be changed, e.g. the values a dialog's fields write into. */
data class MutablePair<A, B>(var first: A, var second: B)
