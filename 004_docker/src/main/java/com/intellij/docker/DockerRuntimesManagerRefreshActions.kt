package com.intellij.docker

import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.runtimes.DockerPhysicalRuntime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/** A refresh of the Services view; [runImmediately] skips the debounce. */
internal class PresentationRefreshAction(val runImmediately: Boolean, val block: suspend () -> Unit)

/** A change of the runtimes model caused by an engine [event]. */
internal class ModelRefreshAction(val event: DockerEvent, val block: suspend () -> Unit)

/** The runtimes keyed by their engine id. */
internal fun <T : DockerPhysicalRuntime<*>> List<T>.toConcurrentMap(): ConcurrentMap<String, T> =
  associateByTo(ConcurrentHashMap()) { it.id }
