// Stand-in for the IDE platform's Services view events: contributors tell the view that their services changed.
package com.intellij.execution.services

import com.intellij.util.messages.Topic

fun interface ServiceEventListener {
  fun handle(event: ServiceEvent)

  enum class EventType {
    RESET, UNLOAD_SYNC_RESET, SERVICE_ADDED, SERVICE_REMOVED, SERVICE_CHANGED, SERVICE_STRUCTURE_CHANGED, SERVICE_CHILDREN_CHANGED,
    SERVICE_GROUP_CHANGED, GROUP_CHANGED
  }

  class ServiceEvent(
    @JvmField val type: EventType,
    @JvmField val target: Any,
    @JvmField val contributorClass: Class<*>,
    @JvmField val parent: Any? = null,
  ) {
    override fun toString(): String = "$type: $target"

    companion object {
      @JvmStatic
      fun createEvent(type: EventType, target: Any, rootContributorClass: Class<*>): ServiceEvent = ServiceEvent(type, target, rootContributorClass)

      @JvmStatic
      fun createResetEvent(rootContributorClass: Class<*>): ServiceEvent = ServiceEvent(EventType.RESET, rootContributorClass, rootContributorClass)

      @JvmStatic
      fun createServiceAddedEvent(target: Any, contributorClass: Class<*>, parent: Any?): ServiceEvent =
        ServiceEvent(EventType.SERVICE_ADDED, target, contributorClass, parent)
    }
  }

  companion object {
    @JvmField
    val TOPIC: Topic<ServiceEventListener> = Topic(ServiceEventListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
  }
}
