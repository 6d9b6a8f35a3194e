// Stand-in for the IDE platform's usage log fields.
package com.intellij.internal.statistic.eventLog.events

open class EventField<T>(val name: String)

object EventFields {
  @JvmStatic
  fun Int(name: String): EventField<Int> = EventField(name)

  @JvmStatic
  fun Boolean(name: String): EventField<Boolean> = EventField(name)
}
