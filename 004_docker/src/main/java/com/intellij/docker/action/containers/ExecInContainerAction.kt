/*
 * Shows a popup for a running container runtime that lists the project's saved exec commands,
 * followed by entries to create a new command or manage the saved ones. Picking a command opens a
 * piped logging tab, starts the exec in the container, waits on IO for the pipe, attaches it and
 * then selects the tab. Saved commands live in the project's DockerExecCommandsManager. Creating a
 * command adds it there, and the manage dialog replaces the whole set only when it is confirmed
 * with OK.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.settings.DockerExecCommandsManager
import com.intellij.docker.settings.ExecCommand
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.text.nullize
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ValidatingTableEditor
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.annotations.Nls

class ExecInContainerAction : ContainerActionBase() {
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    // Without a project in the event there is no command store to read, so the action does
    // nothing.
    val project = e.project ?: return
    val case = Case(project, runtime)

    val popup = case.createPopup(e.dataContext)
    popup.showInBestPositionFor(e.dataContext)
  }

  /**
   * Exec needs a live container, so the action is disabled unless the runtime reports it is
   * running.
   */
  override fun isEnabled(runtime: DockerApplicationRuntime): Boolean = runtime.isRunning

  /**
   * One Case is built per invocation, and every nested action runs its exec against this same
   * project and runtime.
   */
  private class Case(private val project: Project,
                     private val runtime: DockerApplicationRuntime) {
    private val manager = DockerExecCommandsManager.getInstance(project)


    fun createPopup(context: DataContext): ListPopup {
      // The commands are read once, when the popup is built, and that same set is handed to the
      // manage action.
      val commands = manager.commands

      val group = DefaultActionGroup().apply {
        // Each saved command gets one item, in the set's iteration order, labelled with its
        // command text.
        addAll(commands.map { ExecItem(it.command.asNlsSafe()) })
        addSeparator()
        add(CreateAndExecAction())
        add(ShowMangeExecCommandsTableAction(commands))
      }

      return PopupFactoryImpl.ActionGroupPopup(null,
                                               DockerBundle.message("ExecInContainerAction.ListPopup.title"),
                                               group,
                                               context,
                                               ActionPlaces.getPopupPlace("ExecInContainerAction"),
                                               PresentationFactory(),
                                               ActionPopupOptions.empty(),
                                               null)
    }

    private suspend fun exec(command: String) {
      val tabManager = runtime.tabManager
      val title = command.toLogTitle()
      // The tab is added before the exec starts, and its title supplier always returns the fixed
      // title computed above.
      val tab = DockerLoggingHandlerTab.Piped(tabManager, runtime, { title })
      tabManager.addTab(tab)
      val content = tab.content

      val future = (runtime as DockerContainerRuntime).exec(command)
      // The future is awaited on the IO dispatcher, and the !! makes a null pipe throw instead of
      // being attached.
      val pipe = future.awaitOnIO()!!
      tab.attachPipe(pipe)

      // Selection happens only after the pipe is attached.
      tabManager.selectContent(content)
    }

    private inner class ExecItem(@Nls private val command: String) : DockerRuntimeAsyncAction(command) {
      override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
        exec(command)
      }
    }

    private inner class CreateAndExecAction
      : DockerRuntimeAsyncAction(DockerBundle.message("ExecInContainerAction.ListPopup.textFor.create")) {
      override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
        // Cancelling returns null, and nullize(true) also turns whitespace-only text into null, so
        // either case ends without saving or running anything.
        val command = Messages.showInputDialog(
          project,
          DockerBundle.message("ExecInContainerAction.Case.Dialog.message"),
          DockerBundle.message("ExecInContainerAction.Case.Dialog.title"),
          null,
          null,
          VALIDATOR).nullize(true) ?: return
        // The command is stored before exec is called.
        manager.addCommand(command)
        exec(command)
      }
    }

    private inner class ShowMangeExecCommandsTableAction(private val commands: Set<ExecCommand>) :
      DumbAwareAction(DockerBundle.message("ExecInContainerAction.ListPopup.textFor.manage")) {
      override fun actionPerformed(e: AnActionEvent) {
        // The dialog edits a list of copy results. The manager is refreshed from the edited rows
        // only on OK, so Cancel leaves the stored set as it was.
        val list = commands.map(ExecCommand::copy)
        val dialog = ManageExecCommandsDialog(list)
        if (dialog.showAndGet()) {
          manager.refreshCommands(dialog.items.toSet())
        }
      }
    }

    inner class ManageExecCommandsDialog(private val commands: List<ExecCommand>) : DialogWrapper(false) {
      init {
        // DialogWrapper's init() calls createCenterPanel, which assigns myTableEditor. Reading
        // items before that point would throw for an uninitialized lateinit.
        init()
      }

      val items: List<ExecCommand> get() = myTableEditor.items

      private lateinit var myTableEditor: MyTableEditor

      override fun createCenterPanel(): JComponent {
        return JPanel(BorderLayout()).apply {
          myTableEditor = MyTableEditor()
          add(myTableEditor.contentPane, BorderLayout.CENTER)
        }
      }

      inner class MyTableEditor : ValidatingTableEditor<ExecCommand>() {
        init {
          showGrid = false

          emptyText.text = DockerBundle.message("ExecInContainerAction.ManageExecCommandsDialog.column.no.commands")

          val title = DockerBundle.message("ExecInContainerAction.ManageExecCommandsDialog.column.title")
          // The table has a single column with the given header.
          val columns = arrayOf<ColumnInfo<*, *>>(ExecInContainerActionCaseManageExecCommandsDialogMyTableEditorClosure(title))

          setModel(columns, commands)
        }

        override fun cloneOf(item: ExecCommand): ExecCommand = ExecCommand(item.command)
        /**
         * New rows start with empty text, so validate reports them until text is entered.
         */
        override fun createItem(): ExecCommand = ExecCommand("")
        /**
         * Returning null marks a row as valid, while blank command text yields the localized
         * error.
         */
        override fun validate(item: ExecCommand): @Nls String? = if (item.command.isBlank()) DockerBundle.message(
          "ExecInContainerAction.ManageExecCommandsDialog.command.is.empty") else null
      }
    }

    companion object {
      /**
       * Both checkInput and canClose reject blank text, so the dialog cannot be confirmed with
       * whitespace only.
       */
      private val VALIDATOR = object : InputValidator {
        override fun checkInput(inputString: String): Boolean = inputString.hasSomething()

        override fun canClose(inputString: String): Boolean = inputString.hasSomething()

        private fun String.hasSomething(): Boolean = !isBlank()
      }

      @NlsSafe
      private fun String.toLogTitle(): String = DockerBundle.message("ExecInContainerAction.tab.title", this)
    }
  }
}
