/*
 * Lets the user type one or more image references and pulls them one after another, streaming the
 * pull output into an embedded terminal. Input from the button or the Ctrl+Enter shortcut is split
 * on whitespace and appended to a first-in, first-out queue inside a coroutine launched on the
 * runtime context. A chain of pulls starts only when the queue was empty and no pull was running.
 * Each step takes the next valid reference, redirects the agent's byte stream to the terminal, and
 * schedules the next step once the pull succeeds. The pullInProgress flag and a label showing the
 * queue size track this state, and the panel closes its terminal handler on dispose.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.DockerIcons
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.image.DockerSearchImageTextField
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.launch
import com.intellij.docker.ui.utils.DockerRedirectToTerminal
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.ui.utils.withBorder
import com.intellij.docker.ui.utils.withIcon
import com.intellij.docker.utils.makeTerminalPipeWithTty
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

internal class ImagePullPanel(
  private val project: Project,
  private val runtime: DockerGroupRuntime.ImagesGroup,
) : Disposable {

  private val spinningLabel = JBLabel(AnimatedIcon.Default())
  private val operationLabel = JBLabel("")
  private val terminalPipe : DockerTerminalPipe.WithTty = makeTerminalPipeWithTty()

  /**
   * Pending reference strings, oldest first; requestPull fills the queue and
   * chooseNextValidTagToPull drains it.
   */
  private val pullQueue: Deque<String> = ArrayDeque()
  /**
   * True from the start of a pull until the queue runs dry or a pull fails; it is written in
   * future callbacks and read in requestPull.
   */
  @Volatile
  private var pullInProgress = false
  private val imageTagField = DockerSearchImageTextField(project)
  internal val mainPanel: JComponent

  private val terminalHandler: TerminalHandlerBase

  init {
    terminalPipe.showCursor = false
    imageTagField.preferredSize = JTextField(30).preferredSize
    val shortcut = CommonShortcuts.getCtrlEnter()
    val imageTagPanel = panel {
      row {
        label (message("ImagePullPanel.image.to.pull.label")).gap(RightGap.SMALL)
        cell(imageTagField).gap(RightGap.SMALL)
        button(message("DockerRegistryServiceViewContributor.dialog.ok")) { doPull() }.gap(RightGap.SMALL).component.withIcon(DockerIcons.PullImage)
        comment(message("ImagePullPanel.image.to.pull.comment", KeymapUtil.getFirstKeyboardShortcutText(shortcut)))
      }
    }

    mainPanel = JPanel(BorderLayout(0, 0))
    val topPanel = JPanel(HorizontalLayout(ICON_GAP, 0, 2, null))
    topPanel.border = JBUI.Borders.emptyRight(scale(10))
    topPanel.add(JBLabel(), "LEFT")
    topPanel.add(imageTagPanel, "LEFT")
    topPanel.add(operationLabel, "RIGHT")
    topPanel.add(spinningLabel, "RIGHT")
    mainPanel.add(topPanel, "North")
    terminalHandler = createTerminal(terminalPipe, message("ImagePullPanel.terminal.name"), project)
    mainPanel.add(terminalHandler.component.withBorder(JBUI.insetsTop(1)), "Center")
    // The shortcut is registered on the text field only, so Ctrl+Enter triggers doPull while the
    // field has focus.
    object : DumbAwareAction(message("ImagePullPanel.action.pull")) {
      override fun actionPerformed(e: AnActionEvent) = doPull()
    }.registerCustomShortcutSet(shortcut, imageTagField, null)
    refreshQueueLabel()
  }

  override fun dispose() {
    // An already closed terminal is left alone, so disposing the panel twice is harmless.
    if (terminalHandler.isClosed) return
    terminalHandler.close()
  }

  private fun doPull() {
    val tag = imageTagField.text.trim()
    if (tag.isNotEmpty()) {
      imageTagField.text = ""
      // Focus moves to the terminal before the pull is queued, so the output is in view.
      focusManager.requestFocusInProject(terminalHandler.component, project)
      runtime.context.launch { requestPull(tag) }
    }
  }

  private fun requestPull(request: String) {
    val newTags = request.split(Regex("\\s+"))
    // The idle check happens before adding, so a request made while a chain is active only extends
    // the queue. For example, entering "nginx redis" into an idle panel queues two entries and
    // starts pulling nginx.
    val queueWasEmpty = pullQueue.isEmpty() && !pullInProgress
    pullQueue.addAll(newTags)

    if (queueWasEmpty) pullNextOne()
  }

  private fun pullNextOne() {
    // When no valid entry is left, the chain ends: the flag is cleared and focus returns to the
    // input field on the EDT.
    val tagToPull: DockerRepoTag = chooseNextValidTagToPull() ?: run {
      pullInProgress = false
      runInEdt { focusManager.requestFocusInProject(imageTagField, project) }
      return
    }

    pullInProgress = true
    // The next step is chained only after a normal completion. If any stage fails, exceptionally
    // clears the flag and this chain takes no further entries.
    pullImage(tagToPull)
      .thenRun { terminalPipe.println() }
      .thenRun { pullNextOne() }
      .exceptionally { pullInProgress = false; null }
  }

  /**
   * Also called through the tab. It starts the agent pull and returns the future that results from
   * redirecting the pull's byte queue to the terminal sink.
   */
  fun pullImage(tag: DockerRepoTag): CompletableFuture<List<DockerResponseItem.AuxDetail>> {
    return DockerRedirectToTerminal(terminalPipe.asTtySink())
      .redirectToTerminalLater(asyncPullImage(tag))
  }

  private fun asyncPullImage(tag: DockerRepoTag): CompletableFuture<BlockingQueue<ByteArray>> {
    // The tag is converted to the agent's repository configuration, and the agent delivers output
    // asynchronously as a queue of byte chunks.
    val repoConfig = tag.toAgentRepositoryConfig()
    return runtime.context.agent.asyncPullImage(repoConfig)
  }

  /**
   * Removes entries until one parses to a valid reference, echoing each one as a docker pull line
   * and refreshing the queue label. Invalid entries get an error line and are dropped, and null
   * means the queue is empty.
   */
  private fun chooseNextValidTagToPull(): DockerRepoTag? {
    while (pullQueue.isNotEmpty()) {
      val nextTagString = pullQueue.removeFirst()
      refreshQueueLabel()
      terminalPipe.printInfo("docker pull $nextTagString")
      val nextTag = DockerRepoTag.fromString(nextTagString)

      // Sometimes we can unexpectedly apply defaults to the tag, so inform user about that
      if (!nextTag.hasCustomTag() && nextTag.digest == null && !nextTagString.contains(nextTag.tagNotNull))
        terminalPipe.printInfo(message("ImagePullPanel.terminal.info.using.default.tag"))

      if (nextTag.isValidReferenceFormat()) {
        return nextTag
      }
      else {
        terminalPipe.printError(message("ImagePullPanel.terminal.error.reference.format", nextTagString))
        terminalPipe.println()
      }
    }
    return null
  }

  private fun refreshQueueLabel() {
    // The count excludes the entry currently being pulled, because that entry is removed before
    // its pull starts; the label and spinner show only while entries are waiting.
    operationLabel.text = message("ImagePullPanel.queue.label", pullQueue.size)
    operationLabel.isVisible = pullQueue.isNotEmpty()
    spinningLabel.isVisible = pullQueue.isNotEmpty()
  }

  private val focusManager: IdeFocusManager
    get() = IdeFocusManager.getInstance(project)

  companion object {
    // Gap between the components of the top bar, passed to its HorizontalLayout.
    const val ICON_GAP = 6

    private fun scale(value: Int): Int = JBUIScale.scale(value)
  }
}
