/*
 * Counter usage statistics for Compose service completion, logged under the
 * docker.compose.service.completion event group. Each log method records one registered event.
 * Only template insertion and selection moves carry a field.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

internal object ComposeServiceCompletionUsageCollector : CounterUsagesCollector() {
  /**
   * The second argument is the event group's version number.
   */
  private val GROUP = EventLogGroup("docker.compose.service.completion", 2)

  private val HINT_SHOWN = GROUP.registerEvent("hint.shown")
  private val POPUP_SHOWN = GROUP.registerEvent("popup.shown")
  private val POPUP_ITEM_CHOSEN = GROUP.registerEvent("popup.selection.item.chosen")
  private val POPUP_CLOSED_WITH_ESCAPE = GROUP.registerEvent("popup.closed.with.escape")
  private val DIRECTION = EventFields.Int("direction")
  /**
   * Selection moves record the direction the caller passes: -1 for up and 1 for down from the
   * selection handlers.
   */
  private val POPUP_SELECTION_MOVED = GROUP.registerEvent("popup.selection.moved", DIRECTION)

  private val POPUP_VISIBLE = EventFields.Boolean("popup_used")
  /**
   * The field is named popup_used, but its value comes from logTemplateInserted's popupItemChosen
   * argument.
   */
  private val TEMPLATE_INSERTED = GROUP.registerEvent("template.inserted", POPUP_VISIBLE)

  private val CHOOSE_FROM_LIST_CLICKED = GROUP.registerEvent("choose.from.list.clicked")

  override fun getGroup(): EventLogGroup = GROUP

  fun logHintShown() {
    HINT_SHOWN.log()
  }

  fun logPopupShown() {
    POPUP_SHOWN.log()
  }

  fun logItemChosen() {
    POPUP_ITEM_CHOSEN.log()
  }

  fun logTemplateInserted(popupItemChosen: Boolean) {
    TEMPLATE_INSERTED.log(popupItemChosen)
  }

  fun logChooseFromListClicked() {
    CHOOSE_FROM_LIST_CLICKED.log()
  }

  fun logPopupSelectionMoved(direction: Int) {
    POPUP_SELECTION_MOVED.log(direction)
  }

  fun logPopupClosedWithEscape() {
    POPUP_CLOSED_WITH_ESCAPE.log()
  }
}
