package com.intellij.docker.view.details

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener

/** The detail tabs of one runtime: their contents in a tab set, in order, one selected. */
class DockerTabManager(val project: Project) : Disposable {
  val contentManager: ContentManager = ContentManager()
  private val myTabs = mutableListOf<DockerDetailsTab<*>>()
  var helpTopicId: String? = null
    private set

  /**
   * A copy, so callers can iterate while tabs are added.
   */
  val tabs: List<DockerDetailsTab<*>> get() = myTabs.toList()

  init {
    // A selected tab (clicked, or selected by the code) is refreshed as selected: a terminal starts its shell then.
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun selectionChanged(selected: Content) {
        // Refreshes the first tab whose content is the selected one, compared by identity.
        myTabs.firstOrNull { it.content === selected }?.refreshTab(true)
      }
    })
  }

  /**
   * Returns this, so it can be chained after the constructor.
   */
  fun withHelpTopicId(helpTopicId: String?): DockerTabManager = apply { this.helpTopicId = helpTopicId }

  /** Adds the tab at its preferred position (or last); the tab is disposed with the manager. */
  fun addTab(tab: DockerDetailsTab<*>) {
    // The list keeps the order of adding; the position in the tab set may differ.
    myTabs.add(tab)
    val position = tab.preferredPosition
    if (position != null) contentManager.addContent(tab.content, position) else contentManager.addContent(tab.content)
    // Registered so that disposing the manager disposes each tab.
    Disposer.register(this, tab)
  }

  fun findTab(predicate: (DockerDetailsTab<*>) -> Boolean): DockerDetailsTab<*>? = myTabs.firstOrNull(predicate)

  /** Selects the content; its tab is refreshed as selected (by the listener when another tab was selected). */
  fun selectContent(content: Content) {
    // This path does not count on a selection event for content that is already selected, so that
    // tab is refreshed here directly.
    if (contentManager.isSelected(content)) myTabs.firstOrNull { it.content === content }?.refreshTab(true)
    else contentManager.setSelectedContent(content)
  }

  override fun dispose() {
    // Only forgets the tabs; each is disposed through its registration in addTab.
    myTabs.clear()
  }
}
