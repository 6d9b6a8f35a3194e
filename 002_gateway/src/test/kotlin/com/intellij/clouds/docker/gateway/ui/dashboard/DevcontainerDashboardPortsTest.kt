/*
 * Checks the Ports tab of the agent dashboard against a console host in unit test mode. The tab is
 * found among the registered dashboard tab extensions. It must create no component while the
 * project has no port model. Once a DevcontainerPortModel is stored in the project's user data, it
 * must show exactly one table with service, port and link columns. The test also expects the
 * dashboard action to be unavailable for a local project. The finally block restores ConsoleIO.out
 * and disposes the host.
 */
package com.intellij.clouds.docker.gateway.ui.dashboard

import com.intellij.docker.ijent.DevcontainerPort
import com.intellij.docker.ijent.DevcontainerPortModel
import com.intellij.platform.ijent.IjentApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.community.ui.actions.dashboard.IjentDashboardTab
import com.intellij.ui.table.JBTable
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.nio.file.Files
import javax.swing.JComponent
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DevcontainerDashboardPortsTest {
  /**
   * Builds an interface proxy whose every call fails, so the test breaks if createComponent
   * touches the API or session argument.
   */
  private inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> error("not used") } as T

  /**
   * Walks the component tree depth first and collects every JBTable, so single() below proves
   * there is exactly one table.
   */
  private fun tables(c: java.awt.Component): List<JBTable> =
    (if (c is JBTable) listOf(c) else emptyList()) + ((c as? java.awt.Container)?.components?.flatMap { tables(it) } ?: emptyList())

  @Test
  fun `I8 the ports tab registered for the agent dashboard lists the project's forwarded ports`() {
    System.setProperty("java.awt.headless", "true")
    val dir = Files.createTempDirectory("devc-i8-")
    val buffer = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    try {
      val tab = IjentDashboardTab.EP_NAME.extensionList.single { it is IjentDashboardTabPorts }
      assertEquals("Ports", tab.name)
      // no forwarded ports known for the project: no tab
      assertNull(tab.createComponent(listOf(host.project), unused<IjentApi<*>>(), unused<IjentSession>(), null))

      host.project.putUserData(DevcontainerPortModel.projectKey,
                               DevcontainerPortModel(mutableListOf(DevcontainerPort(null, 3000u), DevcontainerPort("db", 5432u))))
      val component = tab.createComponent(listOf(host.project), unused<IjentApi<*>>(), unused<IjentSession>(), null) as JComponent
      val table = tables(component).single()
      assertEquals(listOf("Service", "Forwarded port", "Link"), (0 until table.columnCount).map { table.getColumnName(it) })
      assertEquals(listOf(listOf("", "3000", "http://localhost:3000"), listOf("db", "5432", "http://localhost:5432")),
                   (0 until table.rowCount).map { r -> (0 until 3).map { table.getValueAt(r, it) } })

      // the dashboard's toolbar button shows only while the project runs on a container's machine, not on this local one
      host.execute("action DevcontainerDashboardAction")
      assertContains(buffer.toString(), "Action DevcontainerDashboardAction is not available here")
    }
    finally {
      ConsoleIO.out = System.out
      host.dispose()
    }
  }
}
