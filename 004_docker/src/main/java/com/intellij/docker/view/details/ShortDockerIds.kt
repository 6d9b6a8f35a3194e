package com.intellij.docker.view.details

import com.intellij.docker.agent.util.DockerUtil

/** An engine id as the tree and tabs show it: its first 12 characters, without the `sha256:` prefix. */
fun String.shortenDockerId(): String = DockerUtil.shortedId(this).removePrefix("sha256:")

@JvmName("shortenDockerIdOf")
fun shortenDockerId(id: String): String = id.shortenDockerId()
