/*
 * Checks the event side of the agent: DockerEvent.createFrom turns engine Event JSON into typed
 * events, applyContainerEvent steps a DockerAgentContainerState through container events, and
 * forContainer derives the state of a listed container. Test events are built from JSON through
 * Jackson, so they take the same decoding path as events from the engine.
 */
package com.intellij.docker.agent.events

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.model.Container
import com.github.dockerjava.api.model.Event
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.DockerAgentContainerState.Exited
import com.intellij.docker.agent.DockerAgentContainerState.Paused
import com.intellij.docker.agent.DockerAgentContainerState.Running
import com.intellij.docker.agent.DockerAgentContainerState.Transient
import com.intellij.docker.agent.impl.applyContainerEvent
import kotlin.test.Test
import kotlin.test.assertEquals

class DockerEventTest {
  private val mapper = ObjectMapper()

  /**
   * Builds a minimal event with Type, Action and Actor. The attributes are spliced in raw, so they
   * must be a JSON object string.
   */
  private fun event(type: String, action: String, id: String, attributes: String = "{}"): DockerEvent =
    DockerEvent.createFrom(mapper.readValue("""{"Type":"$type","Action":"$action","Actor":{"ID":"$id","Attributes":$attributes}}""", Event::class.java))

  @Test
  fun `engine events map to typed events by type and action`() {
    // Health actions carry their status after "health_status: ", and an unrecognized container
    // action becomes Unknown keeping the action text.
    assertEquals(DockerEvent.Container.Healthy("c1"), event("container", "health_status: healthy", "c1"))
    assertEquals(DockerEvent.Container.Unhealthy("c1"), event("container", "health_status: unhealthy", "c1"))
    assertEquals(DockerEvent.Container.Destroy("c1"), event("container", "remove", "c1"))
    assertEquals(DockerEvent.Container.Unknown("c1", "exec_died"), event("container", "exec_died", "c1"))
    assertEquals(DockerEvent.Image.Delete("i1"), event("image", "delete", "i1"))
    // Volumes are identified by the name attribute, not the actor ID, which is empty here.
    assertEquals(DockerEvent.Volume.Create("data"), event("volume", "create", "", """{"name":"data"}"""))
    // A network connect event carries both the network ID and the container taken from the
    // attributes.
    assertEquals(DockerEvent.Network.Connect("n1", "c1"), event("network", "connect", "n1", """{"container":"c1"}"""))
    // An event of an unknown type keeps its id, type and action.
    assertEquals(DockerEvent.Unknown("x", "plugin", "enable"), event("plugin", "enable", "x"))
  }

  @Test
  fun `container events move the reflected state, health never revives a stopped container`() {
    val id = "c1"
    // From an unknown state a healthy event means running and healthy, while exited and paused
    // states ignore health events.
    assertEquals(Running.Healthy, Transient.Unknown.applyContainerEvent(DockerEvent.Container.Healthy(id)))
    assertEquals(Exited, Exited.applyContainerEvent(DockerEvent.Container.Healthy(id)))
    assertEquals(Paused, Paused.applyContainerEvent(DockerEvent.Container.Unhealthy(id)))
    // Kill only moves the state to Stopping; Die then settles it to Exited, and Destroy marks it
    // Gone.
    assertEquals(Transient.Stopping, Running.Plain.applyContainerEvent(DockerEvent.Container.Kill(id)))
    assertEquals(Exited, Transient.Stopping.applyContainerEvent(DockerEvent.Container.Die(id)))
    assertEquals(DockerAgentContainerState.Gone, Exited.applyContainerEvent(DockerEvent.Container.Destroy(id)))
    assertEquals(Running.Plain, Running.Plain.applyContainerEvent(DockerEvent.Container.Updating(id)))
  }

  @Test
  fun `a listed container's state comes from its status text before its state field`() {
    // Builds a Container through a JSON round trip so that its fields are set the same way as from
    // the engine; null arguments are written as JSON nulls.
    fun state(status: String?, state: String?) = DockerAgentContainerState.forContainer(
      mapper.readValue(mapper.writeValueAsString(mapOf("Status" to status, "State" to state)), Container::class.java))
    // The text in parentheses decides paused, health starting or unhealthy, ahead of the State
    // field.
    assertEquals(Paused, state("Up 14 minutes (Paused)", "paused"))
    assertEquals(Running.HealthCheckStarting, state("Up 6 hours (health: starting)", "running"))
    assertEquals(Running.Unhealthy, state("Up 2 hours (unhealthy)", "running"))
    assertEquals(Exited, state("Exited (0) 7 hours ago", "exited"))
    // When the status text is not recognized the State field decides, and an unknown State also
    // gives Transient.Unknown.
    assertEquals(Transient.Restarting, state("odd", "restarting"))
    assertEquals(Transient.Unknown, state("odd", "odd"))
  }
}
