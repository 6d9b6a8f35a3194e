// Stand-in for the IDE platform's usage log: event fields and events with none, one or two fields, recorded in
// EventLogGroup.recorded.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup

open class EventField<T>(val name: String)

object EventFields {
  @JvmField
  val Count: EventField<Int> = EventField("count")

  @JvmStatic
  fun Int(name: String): EventField<Int> = EventField(name)

  @JvmStatic
  fun Boolean(name: String): EventField<Boolean> = EventField(name)

  /**
   * enumClass is ignored, while the platform uses it to fix the field's allowed values.
   */
  @JvmStatic
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EventField<T> = EventField(name)

  inline fun <reified T : Enum<*>> Enum(name: String): EventField<T> = Enum(name, T::class.java)
}

class EventId(val group: EventLogGroup, val eventId: String) {
  fun log() {
    EventLogGroup.recorded += "${group.id}.$eventId"
  }
}

class EventId1<T>(val group: EventLogGroup, val eventId: String, private val field: EventField<T>) {
  fun metric(value: T): MetricEvent = MetricEvent(eventId, mapOf(field.name to value))
  fun log(value: T) {
    EventLogGroup.recorded += "${group.id}.$eventId {${field.name}=$value}"
  }
}

class EventId2<T1, T2>(val group: EventLogGroup, val eventId: String, private val field1: EventField<T1>, private val field2: EventField<T2>) {
  fun metric(value1: T1, value2: T2): MetricEvent = MetricEvent(eventId, mapOf(field1.name to value1, field2.name to value2))
  fun log(value1: T1, value2: T2) {
    EventLogGroup.recorded += "${group.id}.$eventId {${field1.name}=$value1, ${field2.name}=$value2}"
  }
}
