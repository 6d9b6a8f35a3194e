/*
 * Selects rows of a DockerServicesPopup by index and calls handleSelect. The field's toggleService
 * is the choice callback and its parsed list is the chosen check.
 */
package com.intellij.docker.deployment.ui.compose

import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** G3: the services popup toggles each chosen service in the field and stays open for the next choice. */
class DockerServicesPopupTest {
  @Test
  fun `choosing services toggles them without closing the popup`() {
    val dir = Files.createTempDirectory("servicesPopup")
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    try {
      val field = DockerComposeServicesField()
      val popup = DockerServicesPopup(host.project, linkedSetOf("web", "db"), field::toggleService, { it in field.parsedServices() })
      // With services web and db, index 1 then 0 then 1 adds db, adds web and removes db again,
      // leaving only web.
      for (index in listOf(1, 0, 1)) {
        popup.list.selectedIndex = index
        popup.handleSelect()
      }
      assertEquals(listOf("web"), field.parsedServices())
      assertFalse(popup.isDisposed)
    }
    finally {
      host.dispose()
    }
  }
}
