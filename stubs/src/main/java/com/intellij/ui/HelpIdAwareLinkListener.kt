// Stand-in for the IDE platform's link listener: a followed link is printed.
package com.intellij.ui

import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class HelpIdAwareLinkListener : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    // This only prints the link, which the platform would open.
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) println("[link] ${e.description}")
  }

  companion object {
    private val INSTANCE = HelpIdAwareLinkListener()

    @JvmStatic
    fun getInstance(): HelpIdAwareLinkListener = INSTANCE
  }
}
