/*
 * Merges the logs of all containers of a Compose application into one console, and prefixes each
 * line with its container's name. A message-bus listener, tied to the tab's lifetime, raises a
 * volatile stale flag when this application's Docker server reports an event for one of its
 * containers. The next refresh that finds at least one container clears the flag and rebuilds the
 * console from fresh log tails.
 */
package com.intellij.docker.view.details.compose

import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerConsoleHolder
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import java.awt.Font

class DockerComposeProjectDashboardTab(tabManager: DockerTabManager, runtime: ComposeApplicationRuntime) :
  DockerLoggingHandlerTab<ComposeApplicationRuntime>(tabManager, runtime, DockerAbstractDashboardTab.TITLE, false) {

  private val myBusConnection = runtime.project.messageBus.connect(this)

  @Volatile
  private var myShouldUpdate = true

  init {
    myBusConnection.subscribe(DockerServerRuntime.EVENTS_TOPIC, object : DockerServerRuntime.DockerServerListener {
      override fun onDockerEvent(docker: DockerServerRuntime, event: DockerEvent) {
      // Events from other servers, and events about anything other than containers, are ignored.
      if (docker.runtimesManager == runtime.context.runtimesManager && event is DockerEvent.Container) {
        val containers = runtime.serviceRuntimes.asSequence().flatMap { it.containers.asSequence() }.map { it.id }
        if (containers.contains(event.elementId)) myShouldUpdate = true
      }
    }})
  }

  override fun onRefreshTab(selected: Boolean) {
    val containers = runtime.serviceRuntimes.flatMap { it.containers }
    // With no containers the flag stays set, so the console is built once containers appear.
    if (myShouldUpdate && containers.isNotEmpty()) {
      myShouldUpdate = false

      // Split about 20000 lines between the containers, keeping each tail within 500..5000 lines
      val tail = (20000 / containers.size).coerceAtLeast(500).coerceAtMost(5000)
      // With the split above, 3 containers give 6666 lines each, capped to 5000, and 100
      // containers give 200, raised to 500.
      val pipes = containers.map { it to it.showLog(false, tail) }

      val consoleHolder = DockerConsoleHolder.Default(title.get(), project)
      // Emphasizes the container name that prefixes each log line
      val filter = object : Filter {
        override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
          val container = runtime.serviceRuntimes.flatMap { it.containers }
                            .firstOrNull { line.startsWith("${it.presentableName}: ") } ?: return null
          // entireLength counts the text up to the end of this line, so this is where the line
          // starts; only the name is bolded, not the colon after it.
          val lineStart = entireLength - line.length
          return Filter.Result(lineStart, lineStart + container.presentableName.length, null,
                               TextAttributes(null, null, null, null, Font.BOLD))
        }
      }
      consoleHolder.addFilter(filter)

      for ((container, pipeFuture) in pipes) {
        pipeFuture.thenAccept { pipe ->
          Disposer.register(consoleHolder) {
            pipe.close()
          }

          pipe.subscribe {
            consoleHolder.print("${container.presentableName}: $it")
          }
        }
      }

      attachLoggingHandler(consoleHolder)
    }
  }
}
