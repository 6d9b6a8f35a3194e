// Stand-in for the IDE platform's feature usage log: a group's events are kept in memory (recorded, in order) and
// printed by the console host's `usage` command.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import java.util.concurrent.CopyOnWriteArrayList

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String): EventId = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>): EventId1<T> = EventId1(this, eventId, field)

  companion object {
    /** Every logged event as "group.event {field=value}". */
    val recorded = CopyOnWriteArrayList<String>()
  }
}

class EventId(private val group: EventLogGroup, private val eventId: String) {
  fun log() {
    EventLogGroup.recorded += "${group.id}.$eventId"
  }
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(value: T) {
    EventLogGroup.recorded += "${group.id}.$eventId {${field.name}=$value}"
  }
}
