/*
 * Reports application-level usage statistics about configured Docker servers: one event with the
 * total server count and, for each connection kind in use, one event with how many servers use it,
 * all in one event log group.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.utils.getDockerServers
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector

internal class DockerConnectionUsagesCollector : ApplicationUsagesCollector() {
  private val GROUP = EventLogGroup("docker.connections", 2)
  private val TOTAL: EventId1<Int> = GROUP.registerEvent("total", EventFields.Count)
  private val CONNECTION_USED: EventId2<DockerConnectionType, Int> = GROUP.registerEvent("connection.used", EventFields.Enum<DockerConnectionType>("type"), EventFields.Count)

  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(): Set<MetricEvent> {
    val dockerServers = getDockerServers()

    val metrics = mutableListOf<MetricEvent>()
    metrics += TOTAL.metric(dockerServers.size)
    // Servers are grouped by the kind derived from their configurator id, so two TCP servers and
    // one SSH server give connection.used(TCP, 2) and connection.used(SSH, 1); every server's
    // configuration is expected to be a DockerCloudConfiguration.
    metrics += dockerServers
      .groupBy { DockerConnectionType.fromConfiguratorId((it.configuration as DockerCloudConfiguration).customConfiguratorId) }
      .map { CONNECTION_USED.metric(it.key, it.value.size) }
    // Kinds with no servers produce no connection.used event, so with no servers only total(0) is
    // reported.
    return metrics.toSet()
  }
}
