/*
 * Counts how users open projects from the Docker dashboard, recording one of three events, but
 * only while the native project-opening setting is on. Callers pass where the request came from
 * along with the action event. A project open is recorded as recent or regular based on the
 * event's place.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerAdvancedIdeSettings
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.actionSystem.AnActionEvent
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object EelOpenProjectUsagesCollector : CounterUsagesCollector() {
  enum class EventPlace {
    OpenProject,
    SelectDirectory
  }

  /**
   * Property initializers run in declaration order, so this group must stay above the
   * registerEvent calls below, or they would run against an uninitialized group.
   */
  private val EVENT_GROUP = EventLogGroup("docker.eel.open.project", 1)

  override fun getGroup(): EventLogGroup {
    return EVENT_GROUP
  }

  fun logOpenProjectEvent(place: EventPlace, e: AnActionEvent) {
    if (DockerAdvancedIdeSettings.isOpenProjectsNatively) {
      when (place) {
        EventPlace.OpenProject -> {
          if (e.place == "popup")
            DASHBOARD_OPEN_RECENT_PROJECT_EVENT.log()
          else
            DASHBOARD_OPEN_PROJECT_EVENT.log()
        }
        EventPlace.SelectDirectory -> DASHBOARD_SELECT_DIRECTORY_EVENT.log()
      }
    }
  }

  private val DASHBOARD_OPEN_PROJECT_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.open.project")
  private val DASHBOARD_OPEN_RECENT_PROJECT_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.open.recent.project")
  private val DASHBOARD_SELECT_DIRECTORY_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.select.directory")
}
