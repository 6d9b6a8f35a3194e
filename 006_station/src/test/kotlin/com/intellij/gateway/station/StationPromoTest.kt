/*
 * Drives the station promo UI through the single registered StationPromoProvider inside a
 * ConsoleHost in unit-test mode over a temporary directory. The first test checks the placeholder
 * swap on dismiss and the banner's links. The second runs the console connector command and
 * compares its printed output before and after pressing Dismiss. Dismissal is persisted, so it
 * carries over to wrappers created later.
 */
package com.intellij.gateway.station

import com.jetbrains.gateway.station.StationPromoProvider
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import com.intellij.ui.components.ActionLink
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.Container
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class StationPromoTest {
  /**
   * Walks the tree depth-first, the component itself first, so links nested in any sub-panel are
   * found.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.all() })

  @Test
  fun `I9 the SSH promo stands in for the main panel until dismissed, the banner offers Toolbox`() {
    val dir = Files.createTempDirectory("station")
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    val provider = StationPromoProvider.EP_NAME.extensionList.single()
    val lifetime = Lifetime.Eternal.createNested()
    val main = JPanel()
    // Passing true allows the promo, and with no dismissal stored yet the placeholder is the
    // visible card.
    val wrapper = assertIs<SwitchablePanelContainer>(provider.createSshRecentPromoWrapper(lifetime, main, true))
    assertTrue(wrapper.isPlaceholderShown)
    // CardLayout hides every card except the shown one, so the main panel reports itself as
    // invisible.
    assertFalse(main.isVisible)
    wrapper.all().filterIsInstance<ActionLink>().single { it.text == "Dismiss" }.doClick()
    assertTrue(main.isVisible)
    assertFalse(wrapper.isPlaceholderShown)
    // once dismissed, a new wrapper shows the main panel at once
    assertFalse((provider.createSshRecentPromoWrapper(lifetime, JPanel(), true) as SwitchablePanelContainer).isPlaceholderShown)
    lifetime.terminate()

    val scope = CoroutineScope(Dispatchers.Default)
    val banner = provider.createPromoPanel(scope)
    assertIs<ToolboxPromoPanel>(banner)
    val links = banner.all().filterIsInstance<ActionLink>().map { it.text }
    assertEquals(listOf("Install Toolbox App", "Learn more"), links)
    scope.cancel()
    host.dispose()
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `I9 the connector's welcome screen shows the SSH promo, switched to the recent connections when dismissed`() {
    val dir = Files.createTempDirectory("t19-i9")
    val buffer = ByteArrayOutputStream()
    // ConsoleIO.out is pointed at the buffer so the connector's printed screen can be read; the
    // finally block restores System.out.
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true).also { ConsoleIO.out = it }, unitTestMode = true)
    try {
      host.execute("connector")
      assertContains(buffer.toString(), "SSH connections moved to the Toolbox App")
      // Records the current length so that only output printed after the Dismiss press is checked.
      val mark = buffer.size()
      host.execute("connector press Dismiss")
      val after = buffer.toString().substring(mark)
      assertContains(after, "No recent SSH connections")
      // No Toolbox text after dismissal shows that the promo is gone from the redrawn screen.
      assertFalse("Toolbox" in after, after)
    }
    finally {
      ConsoleIO.out = System.out
      host.dispose()
      dir.toFile().deleteRecursively()
    }
  }
}
