/*
 * Builds the Swing content of the devcontainer dashboard: a tabbed pane filled from
 * `IjentDashboardTab` extensions, and a read-only ports table that the ports tab uses.
 * `createDevcontainerDashboard` finds the project's cached IJent session and API, asks each
 * extension for a component and wraps the tabs in a panel with the popup background and border.
 * `createPortsTable` turns a `DevcontainerPortModel` into rows. A custom renderer, a click
 * listener and a hand cursor make the third column act as browser links.
 */
@file:JvmName("DevcontainerDashboardActionKt")

package com.intellij.clouds.docker.gateway.ui.dashboard

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.ijent.DevcontainerPortModel
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.ijent.IjentApi
import com.intellij.platform.ijent.IjentMachine
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.community.ui.actions.dashboard.IjentDashboardTab
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.border.CompoundBorder
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellRenderer

/**
 * Creates the dashboard panel for a developer container.
 * Holds one tab per registered [IjentDashboardTab] extension that provides a component.
 */
internal fun createDevcontainerDashboard(project: Project): JPanel {
  val tabs = JBTabbedPane().also {
    it.setTabComponentInsets(JBUI.emptyInsets())
    it.border = JBUI.Borders.empty()
  }
  // Only an already cached session is used. If the machine is not an `IjentMachine`, no session is
  // cached, or there is no instance for the descriptor, no tabs are added and the tab pane stays
  // empty.
  val ijentSession = (project.getEelMachine() as? IjentMachine)?.cachedIjentSession
  val ijentApi = ijentSession?.getIjentInstance(project.getEelDescriptor())
  if (ijentSession != null && ijentApi != null) {
    // Tabs appear in extension-list order, and an extension that returns null gets no tab.
    for (tabEp in IjentDashboardTab.EP_NAME.extensionList) {
      val tabComp = tabEp.createComponent(listOf(project), ijentApi, ijentSession, tabs)
      if (tabComp != null) {
        tabs.addTab(tabEp.name, tabComp)
      }
    }
  }
  val panel = panel {
    row {
      cell(tabs).align(Align.FILL)
    }.resizableRow()
  }.also {
    it.background = JBUI.CurrentTheme.Popup.BACKGROUND
    // The border is a 1px line in the popup border colour, with 10px of horizontal padding inside
    // it.
    it.setBorder(CompoundBorder(JBUI.Borders.customLine(JBUI.CurrentTheme.Popup.borderColor(true), 1), JBUI.Borders.empty(0, 10)))
  }
  return panel
}

/**
 * Creates a table of "Service", "Forwarded Port", "Link" columns.
 * The "Link" column contains localhost URLs that open in browser when clicked.
 */
internal fun createPortsTable(portModel: DevcontainerPortModel): JBTable {
  val columnNames = arrayOf(
    DockerGatewayBundle.message("devcontainer.dashboard.service"),
    DockerGatewayBundle.message("devcontainer.dashboard.forwarded.port"),
    DockerGatewayBundle.message("devcontainer.dashboard.link")
  )

  val rows = portModel.ports.map { port ->
    arrayOf<Any>(
      port.host ?: "",
      port.port.toString(),
      "http://localhost:${port.port}"
    )
  }.toTypedArray()

  val model = object : DefaultTableModel(rows, columnNames) {
    // Every cell is read-only, so a double-click never opens an editor over the link text.
    override fun isCellEditable(row: Int, column: Int): Boolean = false
  }

  val table: JBTable = object : JBTable(model) {
    override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
      // Index 2 is the link column. The click and cursor listeners below test the same index, so
      // moving the column means changing all three.
      if (column == 2) {
        // Link column - render as clickable text
        return object : ColoredTableCellRenderer() {
          override fun customizeCellRenderer(
            table: JTable,
            value: Any?,
            selected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
          ) {
            // A null value renders as an empty link.
            val url = value?.toString() ?: ""
            append(url, SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES)
          }
        }
      }
      return super.getCellRenderer(row, column)
    }
  }

  table.setColumnSelectionAllowed(false)
  table.addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      val row = table.rowAtPoint(e.point)
      val col = table.columnAtPoint(e.point)
      // `rowAtPoint` returns -1 for a click below the last row, so only clicks on a real cell in
      // the link column open a URL.
      if (row >= 0 && col == 2) {
        // Values in column 2 are the strings built above. A blank URL is ignored.
        val url = table.getValueAt(row, col) as String
        if (url.isNotBlank()) {
          BrowserUtil.browse(url)
        }
      }
    }
  })

  table.addMouseMotionListener(object : MouseAdapter() {
    override fun mouseMoved(e: MouseEvent) {
      val col = table.columnAtPoint(e.point)
      // The cursor depends only on the column under the pointer, not on the row.
      val cursor = if (col == 2) {
        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      }
      else {
        Cursor.getDefaultCursor()
      }
      table.cursor = cursor
    }
  })

  return table
}
