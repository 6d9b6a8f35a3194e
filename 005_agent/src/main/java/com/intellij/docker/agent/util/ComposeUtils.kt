package com.intellij.docker.agent.util

import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration

/** The names of the configuration's services, in the files' order. */
fun DockerComposeConfiguration.getServiceNames(): Set<String> = LinkedHashSet(services.keys)

/** True when the collection holds [element] and nothing else (a run configuration of exactly one service). */
fun <T> Collection<T>.containsOnly(element: T): Boolean = size == 1 && first() == element
