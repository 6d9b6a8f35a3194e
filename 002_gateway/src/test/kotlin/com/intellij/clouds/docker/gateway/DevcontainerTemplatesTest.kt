/*
 * Checks the dev container template chooser and the compose file patcher. A chooser opened on a
 * project that already has a devcontainer.json should default to the Default template, placed in a
 * subfolder, with its default option. The patcher should comment out volume entries that mount
 * relative host paths and keep named volumes. The second test covers a service's volumes list that
 * is directly followed by the top-level volumes section, which must come back unchanged.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.templates.DevcontainerTemplateChooserDialog
import com.intellij.clouds.docker.gateway.templates.DevcontainerTemplatePatcher
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class DevcontainerTemplatesTest {
  @Test
  fun `I7 choose the compose template and patch its compose file`() {
    // Headless mode is set before the dialog is created so that it can be built without a display.
    System.setProperty("java.awt.headless", "true")
    val project = Files.createTempDirectory("devc-i7-")
    project.resolve(".devcontainer").createDirectories().resolve("devcontainer.json").writeText("{}")
    val dialog = DevcontainerTemplateChooserDialog(project)
    assertEquals("Default", dialog.getSelectedTemplate().name)
    // the .devcontainer folder is taken, so the files go into a folder named after the template
    assertEquals(project.resolve(".devcontainer/default"), dialog.getWorkingDir())
    assertEquals(mapOf("imageVariant" to "bookworm"), dialog.getOptions())

    val compose = project.resolve("docker-compose.yml")
    compose.writeText("""
      services:
        app:
          image: busybox
          volumes:
            - ../src:/workspace:cached
          command: sleep infinity
        db:
          volumes:
            - ../data:/data
            - cache:/cache
      """.trimIndent())
    // In app the volumes key is commented out together with its only entry, a relative mount. In
    // db only the ../data line is commented, because cache:/cache is a named volume and stays.
    assertEquals("""
      services:
        app:
          image: busybox
      #    volumes:
      #      - ../src:/workspace:cached
          command: sleep infinity
        db:
          volumes:
      #      - ../data:/data
            - cache:/cache
      """.trimIndent(), DevcontainerTemplatePatcher().loadAndPatch(compose))
  }

  @Test
  fun `a service's volumes right before the top-level volumes are kept`() {
    val compose = Files.createTempDirectory("devc-i7-").resolve("docker-compose.yml")
    compose.writeText("services:\n  db:\n    volumes:\n      - cache:/cache\nvolumes:\n  cache:")
    assertEquals("services:\n  db:\n    volumes:\n      - cache:/cache\nvolumes:\n  cache:", DevcontainerTemplatePatcher().loadAndPatch(compose))
  }
}
