/*
 * Runs one project-wide controller that, per editor, shows a chooser popup of service templates,
 * an inline-completion preview of the selected template, and an after-line-end "choose from list"
 * hint. scheduleRefresh cancels the editor's previous refresh job and launches a background job
 * built from a closure class. refreshComponentsWithContext is the EDT entry point that applies an
 * insertion context: it opens, reopens, keeps or closes the popup and refreshes the hint. All
 * per-editor state lives in editor user data: the popup session, the hint inlays, the refresh job
 * and its disposable, and a suppressed context. When a popup is disposed, it hides the preview and
 * may record a suppressed context or schedule another refresh.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.codeInsight.daemon.impl.HintRenderer
import com.intellij.codeInsight.hints.presentation.InputHandler
import com.intellij.docker.DockerIcons
import com.intellij.docker.composeFile.i18n.DockerComposeBundle
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.cancelOnDispose
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.JBUI

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JList

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coordinates the template popup, inline-completion preview, and optional inline hint in one editor.
 */
@Service(Service.Level.PROJECT)
internal class ComposeServiceCompletionPopupController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
) {

  /** Keys for the data stored in the editor by this controller. */
  private val POPUP_KEY = Key.create<PopupSession>("docker.compose.service.completion.popup")
  private val INLINE_HINT_KEY = Key.create<InlineHint>("docker.compose.service.completion.inline.hint")
  /**
   * Holds at most one in-flight refresh job per editor. Launching a new job cancels the one stored
   * here.
   */
  private val REFRESH_JOB_KEY = Key.create<Job>("docker.compose.service.completion.refresh.job")
  /**
   * Created once per editor and disposed together with the editor, so refresh jobs are cancelled
   * when the editor goes away.
   */
  private val REFRESH_JOB_DISPOSABLE_KEY = Key.create<Disposable>("docker.compose.service.completion.refresh.disposable")
  /**
   * Set to the caret's context when a popup closes with suppression. refreshComponentsWithContext
   * clears it once the computed context differs from it.
   */
  private val SUPPRESSED_POPUP_CONTEXT_KEY =
    Key.create<ComposeServiceCompletionEngine.InsertionContext>("docker.compose.service.completion.suppressed.popup.context")

  /**
   * Returns null when nothing is launched. Otherwise it returns the new refresh job, and forceShow
   * is passed on to that job.
   */
  fun scheduleRefresh(editor: Editor, forceShow: Boolean = false): Job? {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) {
      // Hide the preview and popup.
      activePopupSession(editor)?.cancel(suppressPopup = false)
      clearInlineHint(editor)
      ComposeServiceCompletionInlineCompletion.hide(editor)
      return null
    }
    // For a disposed editor or project, or an editor from another project, only the popup and hint
    // are cleared; the preview is not hidden here.
    if (editor.isDisposed || project.isDisposed || editor.project != project) {
      activePopupSession(editor)?.cancel(suppressPopup = false)
      clearInlineHint(editor)
      return null
    }
    return launchUpdateUiJob(editor, forceShow)
  }

  /**
   * Reports false while the feature is disabled, even if a live session is still stored.
   */
  fun hasActivePopup(editor: Editor): Boolean =
    ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled && activePopupSession(editor) != null

  private fun launchUpdateUiJob(editor: Editor, forceShow: Boolean): Job {
    ThreadingAssertions.assertEventDispatchThread()

    // Cancels the earlier job so that only the latest refresh can apply its result.
    editor.getUserData(REFRESH_JOB_KEY)?.cancel()

    val refreshDisposable = editor.getUserData(REFRESH_JOB_DISPOSABLE_KEY) ?: run {
      val disposable = Disposer.newDisposable("docker.compose.service.completion.refresh")
      editor.putUserData(REFRESH_JOB_DISPOSABLE_KEY, disposable)
      EditorUtil.disposeWithEditor(editor, disposable)
      disposable
    }

    val document = editor.document
    // The job runs off the EDT; the closure receives the document, the editor, this controller and
    // forceShow.
    val job = coroutineScope.launch(
      Dispatchers.Default,
      block = ComposeServiceCompletionPopupControllerLaunchUpdateUiJobJobClosure(document, editor, this, forceShow)
    )

    editor.putUserData(REFRESH_JOB_KEY, job)
    // Clears the key only if it still holds this job. Example: job A is cancelled when job B
    // launches, and A's handler runs after B was stored; the identity check keeps B.
    job.invokeOnCompletion {
      if (editor.getUserData(REFRESH_JOB_KEY) === job) {
        editor.putUserData(REFRESH_JOB_KEY, null)
      }
    }
    // Ties the job to the per-editor disposable, so closing the editor cancels it.
    job.cancelOnDispose(refreshDisposable)

    return job
  }

  /**
   * Apply an already computed insertion context. Must be called on the EDT.
   */
  fun refreshComponentsWithContext(editor: Editor, context: ComposeServiceCompletionEngine.InsertionContext?, forceShow: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()

    // Three cases apply when templates exist: no popup (hint only, popup only if forced), a popup
    // with different templates (reopen), or the same templates (keep it and re-preview).
    val existingPopupSession = activePopupSession(editor)
    val templates = context?.let { templatesForPopup(it) }.orEmpty()
    if (context != null && templates.isNotEmpty()) {
      // A context that differs from the suppressed one lifts the suppression.
      if (editor.getUserData(SUPPRESSED_POPUP_CONTEXT_KEY) != context) {
        editor.putUserData(SUPPRESSED_POPUP_CONTEXT_KEY, null)
      }
      if (existingPopupSession == null) {
        updateInlineHint(editor, context)
        // Without forceShow only the hint appears. The hint's link calls scheduleRefresh with
        // forceShow = true to open the popup.
        if (!forceShow) return
        editor.putUserData(SUPPRESSED_POPUP_CONTEXT_KEY, null)
        createAndShowPopup(editor, context, templates)
      }
      else if (existingPopupSession.templates != templates) {
        // Reopen the popup only when its contents must change.
        existingPopupSession.cancel(suppressPopup = false, refreshOnDispose = false)
        // The cancel above passes refreshOnDispose = false, so the popup's disposer does not
        // schedule another refresh. Example: popup [a, b] with new templates [a] is closed, and no
        // new popup appears because createAndShowPopup needs at least two.
        updateInlineHint(editor, context)
        createAndShowPopup(editor, context, templates)
      }
      else {
        // The template list is unchanged, so the open popup is kept and only the preview and hint
        // are refreshed.
        previewSelectedTemplate(editor, existingPopupSession.selectedTemplate)
        updateInlineHint(editor, context)
      }
    }
    else {
      // A null context or no templates resets the suppression and closes any popup without a
      // follow-up refresh. Passing a null context clears the hint.
      editor.putUserData(SUPPRESSED_POPUP_CONTEXT_KEY, null)
      existingPopupSession?.cancel(suppressPopup = false, refreshOnDispose = false)
      updateInlineHint(editor, context = null)
    }
  }

  private fun createAndShowPopup(
    editor: Editor,
    context: ComposeServiceCompletionEngine.InsertionContext,
    templates: List<ComposeServiceCompletionEngine.ServiceTemplate>,
  ) {
    // Zero or one template gives no popup.
    if (templates.size <= 1) return

    val popup = createServiceCompletionActionPopup(editor, context, templates)
    // Keeps keyboard focus in the editor while the popup is shown.
    popup.setRequestFocus(false)

    val session = PopupSession(popup, templates)
    // Each list selection change updates the session's template and previews it.
    popup.addListSelectionListener {
      session.syncSelectionFromPopup()
      previewSelectedTemplate(editor, session.selectedTemplate)
    }
    // Runs on every close path. Cancel sets the flags this reads before closing, and otherwise
    // both default to true.
    Disposer.register(popup, Disposable {
      // Identity check, so that a newer session stored meanwhile is not removed.
      if (editor.getUserData(POPUP_KEY) === session) {
        editor.putUserData(POPUP_KEY, null)
      }
      ComposeServiceCompletionInlineCompletion.hide(editor)
      if (session.suppressPopupOnDispose) {
        suppressPopupForCurrentContext(editor)
      }
      if (session.refreshOnDispose) {
        scheduleRefresh(editor)
      }
    })
    // Stored before updateInlineHint so that the hint sees an active popup and clears itself.
    editor.putUserData(POPUP_KEY, session)
    session.selectInitialTemplate()
    previewSelectedTemplate(editor, session.selectedTemplate)
    updateInlineHint(editor, context)

    // Uses the real size once visible, otherwise the content's preferred size, to clamp the popup
    // inside the visible area.
    val point = popupPointAtPreviewRight(editor, context, session.selectedTemplate, if (popup.isVisible) popup.size else popup.content.preferredSize)
    popup.show(RelativePoint(editor.contentComponent, point))
    ComposeServiceCompletionUsageCollector.logPopupShown()
  }

  private fun createServiceCompletionActionPopup(
    editor: Editor,
    context: ComposeServiceCompletionEngine.InsertionContext,
    templates: List<ComposeServiceCompletionEngine.ServiceTemplate>,
  ): ListPopup {
    // Builds the template items with optional separators before them, then a separator and the
    // settings item. The ad text is attached as a client property.
    val actionGroup = DefaultActionGroup().apply {
      templatePresentation.putClientProperty(
        ActionUtil.POPUP_AD_TEXT,
        DockerComposeBundle.message("ComposeServiceCompletion.popup.ad.text")
      )
      templates.forEach { template ->
        if (template.separatorBefore) {
          add(Separator.getInstance())
        }
        add(ServiceTemplateAction(editor, context, template))
      }
      add(Separator.getInstance())
      add(ConfigureCompletionAction(editor))
    }
    // NUMBERING gives list items numeric mnemonics.
    return JBPopupFactory.getInstance().createActionGroupPopup(
      DockerComposeBundle.message("ComposeServiceCompletion.popup.title"),
      actionGroup,
      DataManager.getInstance().getDataContext(editor.contentComponent),
      JBPopupFactory.ActionSelectionAid.NUMBERING,
      true
    )
  }

  private fun updateInlineHint(editor: Editor, context: ComposeServiceCompletionEngine.InsertionContext?) {
    // Example: a typed prefix of "po" is not blank, so the hint is cleared.
    val showChooseFromListHint = ComposeServiceCompletionSettings.getInstance().chooseFromListHintEnabled &&
                                 context != null &&
                                 context.typedPrefix.isBlank() &&
                                 activePopupSession(editor) == null
    if (!showChooseFromListHint || context == null) {
      clearInlineHint(editor)
      return
    }
    // Keeps existing inlays when they already sit at this line end, so they are not recreated on
    // every refresh.
    if (hasInlineHint(editor, context.lineEndOffset)) return
    showChooseFromListHint(editor, context)
  }

  private fun hasInlineHint(editor: Editor, offset: Int): Boolean {
    val hint = editor.getUserData(INLINE_HINT_KEY) ?: return false
    // An empty inlay list counts as no hint.
    return hint.inlays.isNotEmpty() && hint.inlays.all { it.isValid && it.offset == offset }
  }

  private fun showChooseFromListHint(editor: Editor, context: ComposeServiceCompletionEngine.InsertionContext) {
    clearInlineHint(editor)

    val text = DockerComposeBundle.message("ComposeServiceCompletion.inline.chooser.text")
    val linkText = DockerComposeBundle.message("ComposeServiceCompletion.inline.chooser.link")
    val insertionOffset = context.lineEndOffset
    val inlays = mutableListOf<Inlay<*>>()
    // Adds both inlays in one batch. The text renderer gets priority 1000 and the link 999.
    editor.inlayModel.execute(true) {
      editor.inlayModel.addAfterLineEndElement(
        insertionOffset,
        lineStripeHintProperties(INLINE_HINT_BUTTON_PRIORITY),
        ChooseFromListTextRenderer(text)
      )?.let(inlays::add)
      editor.inlayModel.addAfterLineEndElement(
        insertionOffset,
        lineStripeHintProperties(INLINE_HINT_TEXT_PRIORITY),
        ChooseFromListHintRenderer(editor, linkText) {
          // A click logs the event and forces the popup open.
          ComposeServiceCompletionUsageCollector.logChooseFromListClicked()
          scheduleRefresh(editor, forceShow = true)
        }
      )?.let(inlays::add)
    }
    // The add calls may return null; if neither inlay was created, nothing is stored or logged.
    if (inlays.isEmpty()) return

    editor.putUserData(INLINE_HINT_KEY, InlineHint(inlays))
    ComposeServiceCompletionUsageCollector.logHintShown()
  }

  private fun clearInlineHint(editor: Editor) {
    // Disposes only inlays that are still valid, then drops the stored hint.
    editor.getUserData(INLINE_HINT_KEY)?.inlays?.forEach { inlay ->
      if (inlay.isValid) Disposer.dispose(inlay)
    }
    editor.putUserData(INLINE_HINT_KEY, null)
  }

  /**
   * Create inlay properties for a line-stripe hint.
   */
  private fun lineStripeHintProperties(priority: Int): InlayProperties =
    InlayProperties()
      .relatesToPrecedingText(false)
      .priority(priority)

  private fun templatesForPopup(context: ComposeServiceCompletionEngine.InsertionContext): List<ComposeServiceCompletionEngine.ServiceTemplate> {
    // Templates depend only on the typed prefix, not on the document position.
    return ComposeServiceCompletionEngine.findTemplatesForInlineCompletion(context.typedPrefix)
  }

  /**
   * Preview the inline completions for the selected template.
   */
  private fun previewSelectedTemplate(
    editor: Editor,
    template: ComposeServiceCompletionEngine.ServiceTemplate?,
  ) {
    if (template == null) {
      ComposeServiceCompletionInlineCompletion.hide(editor)
      return
    }
    // Skips re-invoking when the same template is already shown in an active session, which avoids
    // flicker on repeated refreshes.
    if (ComposeServiceCompletionInlineCompletion.currentTemplate(editor) == template &&
        ComposeServiceCompletionInlineCompletion.hasActiveSession(editor)) {
      return
    }
    ComposeServiceCompletionInlineCompletion.hide(editor)
    ComposeServiceCompletionInlineCompletion.invoke(editor, template)
  }

  /**
   * Returns true whenever a popup exists, even if the selection could not move.
   */
  fun selectPopupItem(editor: Editor, direction: Int): Boolean {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return false
    val popupSession = activePopupSession(editor) ?: return false
    popupSession.selectItem(direction)
    previewSelectedTemplate(editor, popupSession.selectedTemplate)
    return true
  }

  /**
   * Escape closes with suppression. refreshOnDispose keeps its default of true, so a refresh
   * follows the close.
   */
  fun cancelPopupWithEscape(editor: Editor): Boolean {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return false
    val popupSession = activePopupSession(editor) ?: return false
    ComposeServiceCompletionUsageCollector.logPopupClosedWithEscape()
    popupSession.cancel(suppressPopup = true)
    return true
  }

  /**
   * Remember the insertion context at the caret as the suppressed popup context.
   */
  private fun suppressPopupForCurrentContext(editor: Editor) {
    val document = editor.document
    // Recomputes the context from the current caret offset instead of reusing the popup's context.
    // Without a context nothing is stored.
    val context = ComposeServiceCompletionEngine.findDocumentInsertionContext(document, editor.caretModel.offset) ?: return
    editor.putUserData(SUPPRESSED_POPUP_CONTEXT_KEY, context)
  }

  /**
   * Place the popup at the insertion line, to the right of the template preview.
   * If there is not enough space there, shift it into the visible area.
   */
  private fun popupPointAtPreviewRight(
    editor: Editor,
    context: ComposeServiceCompletionEngine.InsertionContext,
    selectedTemplate: ComposeServiceCompletionEngine.ServiceTemplate?,
    dimension: Dimension,
  ): Point {
    // Example: line start x = 40, preview 200, gap 16 gives desired x 256. With a visible area at
    // x 0, width 400, popup width 180 and margin 8, maxX is 212, so x = 212. The lower clamp runs
    // last and wins when the popup is wider than the area. Y is clamped the same way.
    val insertionPoint = editor.offsetToXY(context.lineStartOffset)
    val previewWidth = calculatePreviewWidth(editor, context, selectedTemplate)
    val horizontalGap = JBUI.scale(16)
    val screenMargin = JBUI.scale(8)
    val visibleArea = editor.scrollingModel.visibleArea
    val desiredX = insertionPoint.x + previewWidth + horizontalGap
    val maxX = visibleArea.x + visibleArea.width - dimension.width - screenMargin
    val x = desiredX.coerceAtMost(maxX).coerceAtLeast(visibleArea.x + screenMargin)
    val desiredY = insertionPoint.y
    val maxY = visibleArea.y + visibleArea.height - dimension.height - screenMargin
    val y = desiredY.coerceAtMost(maxY).coerceAtLeast(visibleArea.y + screenMargin)
    return Point(x, y)
  }

  private fun calculatePreviewWidth(
    editor: Editor,
    context: ComposeServiceCompletionEngine.InsertionContext,
    template: ComposeServiceCompletionEngine.ServiceTemplate?,
  ): Int {
    // With no template the popup sits just the gap to the right of the line start.
    if (template == null) return 0
    val font = editor.colorsScheme.getFont(EditorFontType.PLAIN)
    val metrics = editor.contentComponent.getFontMetrics(font)
    val previewLines = previewLines(context, template)
    // Measures the widest indented preview line in the editor's plain font, plus 12 scaled pixels
    // of padding.
    return (previewLines.maxOfOrNull { metrics.stringWidth(it) } ?: 0) + JBUI.scale(12)
  }

  private fun previewLines(
    context: ComposeServiceCompletionEngine.InsertionContext,
    template: ComposeServiceCompletionEngine.ServiceTemplate,
  ): List<String> {
    // Prefixes each template line with the context's indent, as the preview shows it.
    return template.insertionLines().map { context.indent + it }
  }

  private fun activePopupSession(editor: Editor): PopupSession? {
    // Drops a stale entry whose popup was already disposed, so callers see no session.
    val popupSession = editor.getUserData(POPUP_KEY) ?: return null
    // Drop the session once its popup has been disposed.
    if (!popupSession.isDisposed) return popupSession
    editor.putUserData(POPUP_KEY, null)
    return null
  }

  private fun choosePopupItem(
    editor: Editor,
    template: ComposeServiceCompletionEngine.ServiceTemplate,
    context: ComposeServiceCompletionEngine.InsertionContext,
  ): Boolean {
    ComposeServiceCompletionUsageCollector.logItemChosen()
    // Runs as a write command: it hides the preview, then replaces the text from line start to
    // line end with the template at the context's indent.
    return WriteCommandAction.writeCommandAction(project).compute<Boolean, Exception> {
      ComposeServiceCompletionInlineCompletion.hide(editor)
      ComposeServiceCompletionEngine.replaceRangeWithTemplate(
        editor = editor,
        startOffset = context.lineStartOffset,
        endOffset = context.lineEndOffset,
        indent = context.indent,
        template = template
      )
      ComposeServiceCompletionUsageCollector.logTemplateInserted(popupItemChosen = true)
      true
    }
  }

  /**
   * Settings entry that closes the popup with suppression before opening the settings dialog.
   */
  private inner class ConfigureCompletionAction(private val editor: Editor) : DumbAwareAction(
    DockerComposeBundle.message("ComposeServiceCompletion.popup.options.text"),
    null,
    AllIcons.General.GearPlain
  ) {
    override fun actionPerformed(e: AnActionEvent) {
      openCompletionSettings(editor)
    }
  }

  /**
   * One entry per template; its icon is chosen by service name.
   */
  private inner class ServiceTemplateAction(
    private val editor: Editor,
    private val context: ComposeServiceCompletionEngine.InsertionContext,
    val template: ComposeServiceCompletionEngine.ServiceTemplate,
  ) : DumbAwareAction(template.title, null, iconFor(template.serviceName)) {
    override fun actionPerformed(e: AnActionEvent) {
      choosePopupItem(editor, template, context)
    }
  }

  /**
   * Wraps a popup together with the template list it was built from. refreshComponentsWithContext
   * compares that list to decide whether to reopen.
   */
  private class PopupSession(private val popup: ListPopup, val templates: List<ComposeServiceCompletionEngine.ServiceTemplate>) {
    val isDisposed: Boolean
      get() = popup.isDisposed

    /**
     * Both flags default to true. cancel sets them before closing the popup, so the disposer reads
     * the values given to cancel.
     */
    var suppressPopupOnDispose: Boolean = true
      private set

    var refreshOnDispose: Boolean = true
      private set

    fun cancel(suppressPopup: Boolean, refreshOnDispose: Boolean = true) {
      suppressPopupOnDispose = suppressPopup
      this.refreshOnDispose = refreshOnDispose
      popup.cancel()
    }

    /**
     * Starts at the first template. It follows the list selection once the popup selects a row.
     */
    var selectedTemplate: ComposeServiceCompletionEngine.ServiceTemplate? = templates.firstOrNull()
      private set

    fun selectInitialTemplate() {
      val widget = popup as? ListPopupImpl ?: return
      val list = widget.list ?: return
      // Selects the first row whose action is a template item.
      indexes(list)
        .firstOrNull { actionAt(it) is ServiceTemplateAction }
        ?.let {
          list.selectedIndex = it
          list.ensureIndexIsVisible(it)
          syncSelectionFromPopup()
        }
    }

    fun syncSelectionFromPopup() {
      val widget = popup as? ListPopupImpl ?: return
      val list = widget.list ?: return
      // With no selection the previous template is kept. Selecting the settings row sets it to
      // null, which hides the preview.
      if (list.selectedIndex < 0) return
      val serviceTemplateAction = actionAt(list.selectedIndex) as? ServiceTemplateAction
      selectedTemplate = serviceTemplateAction?.template
    }

    fun selectItem(direction: Int) {
      val widget = popup as? ListPopupImpl ?: return
      val list = widget.list ?: return
      if (list.model.size == 0) return
      // With no selection, moving down starts from -1 (first row) and moving up starts from the
      // list size (last row).
      val currentIndex = when {
        list.selectedIndex >= 0 -> list.selectedIndex
        direction > 0 -> -1
        else -> list.model.size
      }
      // Skip separators; only template and settings items are selectable.
      val nextIndex = nextSelectableActionIndex(currentIndex, direction) ?: return
      // Selection does not wrap. Example: size 5, row 4 selected and direction +1 gives no
      // candidates, so nothing changes.
      if (nextIndex == list.selectedIndex) return
      list.selectedIndex = nextIndex
      list.ensureIndexIsVisible(nextIndex)
      syncSelectionFromPopup()
      ComposeServiceCompletionUsageCollector.logPopupSelectionMoved(direction)
    }

    private fun nextSelectableActionIndex(currentIndex: Int, direction: Int): Int? {
      // A zero direction never moves.
      if (direction == 0) return null
      val widget = popup as? ListPopupImpl ?: return null
      val list = widget.list ?: return null
      val candidates = if (direction > 0) {
        (currentIndex + 1 until list.model.size)
      }
      else {
        (currentIndex - 1 downTo 0)
      }
      return candidates.firstOrNull { index ->
        when (actionAt(index)) {
          is ServiceTemplateAction, is ConfigureCompletionAction -> true
          else -> false
        }
      }
    }

    /**
     * Maps a list row to its action; rows that are not action items give null.
     */
    private fun actionAt(index: Int): Any? =
      (popup as? ListPopupImpl)
        ?.list
        ?.model
        ?.getElementAt(index)
        ?.let { it as? PopupFactoryImpl.ActionItem }
        ?.action

    private fun indexes(list: JList<*>): IntRange = 0 until list.model.size
  }

  companion object {
    /** Priorities of the text and link inlays shown after the line end. */
    private const val INLINE_HINT_BUTTON_PRIORITY = 1000
    /**
     * The link's priority is one below the text's.
     */
    private const val INLINE_HINT_TEXT_PRIORITY = INLINE_HINT_BUTTON_PRIORITY - 1
    /**
     * Pixels by which the link is drawn left and the text is narrowed, so the two inlays close up.
     */
    private const val RELATED_HINTS_OVERLAP = 5

    @JvmStatic
    fun getInstance(project: Project): ComposeServiceCompletionPopupController = project.service()

    @JvmStatic
    fun getInstance(editor: Editor): ComposeServiceCompletionPopupController? =
      editor.project?.service()
  }

  private fun openCompletionSettings(editor: Editor) {
    activePopupSession(editor)?.cancel(suppressPopup = true)
    ShowSettingsUtil.getInstance().showSettingsDialog(project, ComposeServiceCompletionConfigurable::class.java)
  }

  /**
   * Maps known service names to provider icons; any other name gets the Compose service icon.
   */
  private fun iconFor(serviceName: String): Icon = when (serviceName) {
    "postgres" -> AllIcons.Providers.Postgresql
    "mysql" -> AllIcons.Providers.Mysql
    "redis" -> AllIcons.Providers.Redis
    "mariadb" -> AllIcons.Providers.Mariadb
    "mongodb" -> AllIcons.Providers.MongoDB
    "elasticsearch" -> AllIcons.Providers.Elasticsearch
    "kafka" -> AllIcons.Providers.Kafka
    else -> DockerIcons.DockerComposeScaledServiceStopped
  }

  /**
   * Clickable link that opens the service chooser.
   */
  private class ChooseFromListHintRenderer(
    private val editor: Editor,
    hintText: String,
    private val onClick: () -> Unit,
  ) : HintRenderer(hintText), InputHandler {

    override fun getTextAttributes(editor: Editor): TextAttributes? {
      // Works on a clone so the inherited attributes stay unchanged, and restyles the clone as a
      // plain link: no effects or background, link color.
      return super.getTextAttributes(editor)?.clone()?.apply {
        effectType = null
        effectColor = null
        backgroundColor = null
        foregroundColor = JBUI.CurrentTheme.Link.Foreground.ENABLED
        additionalEffects = emptyMap()
      }
    }

    override fun paint(inlay: Inlay<*>, g: Graphics, r: Rectangle, textAttributes: TextAttributes) {
      // Shifts the link left by the overlap to meet the narrowed text inlay.
      val adjustedRect = Rectangle(
        r.x - RELATED_HINTS_OVERLAP,
        r.y,
        r.width,
        r.height
      )
      super.paint(inlay, g, adjustedRect, textAttributes)
    }

    override fun mouseClicked(event: MouseEvent, translated: Point) {
      // Consumes the click before running the callback.
      event.consume()
      onClick()
    }

    override fun mouseMoved(event: MouseEvent, translated: Point) {
      // Shows a hand cursor while hovering; mouseExited restores the default on the editor
      // component.
      event.getComponent().cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    override fun mouseExited() {
      editor.contentComponent.cursor = Cursor.getDefaultCursor()
    }
  }

  /**
   * Plain text shown before the chooser link.
   */
  private class ChooseFromListTextRenderer(text: String) : HintRenderer(text) {

    override fun getTextAttributes(editor: Editor): TextAttributes? {
      // Same restyling as the link, but in the context-help color.
      return super.getTextAttributes(editor)?.clone()?.apply {
        effectType = null
        effectColor = null
        backgroundColor = null
        foregroundColor = JBUI.CurrentTheme.ContextHelp.FOREGROUND
        additionalEffects = emptyMap()
      }
    }

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
      // Narrows the text by the overlap, never below zero.
      return (super.calcWidthInPixels(inlay) - RELATED_HINTS_OVERLAP).coerceAtLeast(0)
    }
  }
}
