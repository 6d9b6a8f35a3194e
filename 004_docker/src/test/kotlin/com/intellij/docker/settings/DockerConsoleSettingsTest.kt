/*
 * Drives the Docker console settings page through a ConsoleHost fed with scripted input, answering
 * n to the log folding prompt. It checks the printed prompt, the Applied message and exactly one
 * settings-changed notification. A second ConsoleHost is then built over the same directories and
 * reads the setting back, so the value must have been saved by the first host, not only held in
 * memory.
 */
package com.intellij.docker.settings

import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A7: the console settings page from the host: turn log folding off, save, and find it off after a restart. */
class DockerConsoleSettingsTest {
  @Test
  fun `log folding is switched off on the console settings page and stays off`() {
    val dir = Files.createTempDirectory("consoleSettings")
    val buffer = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    // Counts deliveries on the settings-change topic; the subscription is made before run, so the
    // change the page applies is seen here.
    var notified = 0
    host.application.messageBus.connect().subscribe(DockerConsoleSettings.SettingsChangeListener.TOPIC,
                                                    object : DockerConsoleSettings.SettingsChangeListener {
                                                      override fun settingsChanged() {
                                                        notified++
                                                      }
                                                    })
    // The script opens the page by its id, answers n to its one prompt, then quits; the prompt
    // shows [x] because folding is still on when it is asked.
    host.run("settings reference.settingsDialog.application.dockerConsole\nn\nquit\n".reader().buffered())
    val text = buffer.toString()
    assertTrue("[x] Fold log lines (y/n)" in text && "Applied" in text, text)
    assertEquals(1, notified)

    val again = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    try {
      assertFalse(DockerConsoleSettings.getInstance().enableFoldingForLogConsole)
    }
    finally {
      again.dispose()
    }
  }
}
