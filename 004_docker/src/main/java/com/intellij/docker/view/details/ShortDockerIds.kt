package com.intellij.docker.view.details

/** An engine id as the tree and tabs show it (see [String.shortenDockerId]), for callers that pass the id. */
@JvmName("shortenDockerIdOf")
fun shortenDockerId(id: String): String = id.shortenDockerId()
