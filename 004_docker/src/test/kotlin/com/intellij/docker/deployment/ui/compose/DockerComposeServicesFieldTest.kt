package com.intellij.docker.deployment.ui.compose

import kotlin.test.Test
import kotlin.test.assertEquals

/** G3: choosing a service in the services popup adds it to the field, choosing it again removes it. */
class DockerComposeServicesFieldTest {
  @Test
  fun `chosen services toggle in the field's list`() {
    val field = DockerComposeServicesField()
    // Names are trimmed, and empty entries are dropped.
    field.text = " web ,db,, "
    assertEquals(listOf("web", "db"), field.parsedServices())
    field.toggleService("cache")
    // Rewritten as ", "-separated, with the new service last.
    assertEquals("web, db, cache", field.text)
    field.toggleService("web")
    field.toggleService("db")
    assertEquals(listOf("cache"), field.parsedServices())
    field.toggleService("cache")
    // Removing the last service leaves the text empty.
    assertEquals("", field.text)
  }
}
