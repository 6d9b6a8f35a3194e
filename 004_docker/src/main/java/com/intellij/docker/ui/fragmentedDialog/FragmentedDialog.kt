package com.intellij.docker.ui.fragmentedDialog

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.fragmentedDialog.optionBuilders.FragmentedDialogBooleanOptionBuilder
import com.intellij.docker.ui.fragmentedDialog.optionBuilders.FragmentedDialogCommandlineBuilder
import com.intellij.docker.ui.fragmentedDialog.optionBuilders.FragmentedDialogTagsGroupBuilder
import com.intellij.execution.ui.TagButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import org.jetbrains.annotations.Nls
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A dialog that edits a [value] of type S as a command line: fixed fields, and options the user adds or removes
 * through the "Modify options" list (titled [popupText]). [showAndGet] returns the edited value, or null when the
 * dialog is cancelled.
 */
abstract class FragmentedDialog<S>(
  private val project: Project?,
  @Nls private val title: String,
  protected val value: S,
  @Nls private val popupText: String?,
  val helpTopic: String?,
  @Nls private val okButtonText: String?,
) {
  /** Told when the user adds or removes an option, so the dialog shows the new state. */
  fun interface UserActivityListener {
    fun stateChanged()
  }

  /**
   * Each checkbox is paired with its option so the listener can bring the boxes back in line with
   * the options.
   */
  private val myToggles = mutableListOf<Pair<FragmentedDialogRemovableOption<*, S>, JCheckBox>>()
  private val myPreview = JLabel()

  /**
   * The checkbox state comes from the option, not the reverse. An option may refuse selection, and
   * closing a tag deselects it without touching the box.
   */
  protected val userActivityListener: UserActivityListener = UserActivityListener {
    myToggles.forEach { (option, checkBox) -> checkBox.isSelected = option.isSelected }
  }

  /**
   * Called once per showAndGet, so every showing gets fresh components.
   */
  protected abstract fun createOptions(): List<FragmentedDialogOptionsGroup<S>>

  /** The whole command line for the current value, shown under the options; none by default. */
  protected open fun preview(value: S): String? = null

  fun showAndGet(): S? {
    // reset reads value into the components before anything is shown.
    val groups = createOptions()
    groups.forEach { it.reset() }
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    groups.forEach { panel.add(it.component) }
    // Each removable option is paired with the popupInfo of its group, for its label.
    val removable = groups.flatMap { group -> group.removableOptions.map { group.popupInfo to it } }
    if (removable.isNotEmpty()) {
      panel.add(JLabel(popupText ?: DockerBundle.message("FragmentedDialog.modify.options")))
      for ((info, option) in removable) {
        // Example: group "Run", option "Name", description "Port" gives "Run: Name - Port".
        // Without a description the " - " part is left out.
        val text = listOfNotNull(info?.name?.let { "$it: ${option.name}" } ?: option.name, option.popupDescription).joinToString(" - ")
        val checkBox = JCheckBox(text, option.isSelected)
        checkBox.addActionListener {
          // The option may refuse selection. The stateChanged call then resets the box.
          option.setSelected(checkBox.isSelected)
          userActivityListener.stateChanged()
        }
        myToggles += option to checkBox
        panel.add(checkBox)
      }
    }
    panel.add(myPreview)
    val dialog = object : DialogWrapper(project) {
      init {
        setTitle(this@FragmentedDialog.title)
        this@FragmentedDialog.okButtonText?.let { setOKButtonText(it) }
        // init() builds the dialog, so the title and OK text are set before it.
        init()
      }

      override fun createCenterPanel(): JComponent = panel

      // Writes the fields into value first, so the preview and checks see the current edits. Only
      // the first error is shown.
      override fun doValidate(): ValidationInfo? {
        groups.forEach { it.apply() }
        myPreview.text = preview(value)
        return groups.flatMap { it.validate() }.firstOrNull()
      }
    }
    // Null on cancel.
    if (!dialog.showAndGet()) return null
    // Applied once more after OK so the last edits are in value.
    groups.forEach { it.apply() }
    return value
  }

  /** A dialog of command lines, tag groups and tags, built by [optionBuilders] on the dialog itself. */
  @FragmentedDialogDsl
  class Default<S>(
    project: Project?,
    @Nls title: String,
    value: S,
    @Nls popupText: String? = null,
    helpTopic: String? = null,
    @Nls okButtonText: String? = null,
    private val optionBuilders: Default<S>.() -> Unit,
  ) : FragmentedDialog<S>(project, title, value, popupText, helpTopic, okButtonText) {
    /**
     * Filled by the builder calls inside optionBuilders.
     */
    private val myGroups = mutableListOf<FragmentedDialogOptionsGroup<S>>()

    fun commandLine(@Nls command: String, setup: FragmentedDialogCommandlineBuilder<S>.() -> Unit) {
      myGroups += FragmentedDialogCommandlineBuilder(command, value, userActivityListener).apply(setup).build()
    }

    fun tagsGroup(@Nls name: String, setup: FragmentedDialogTagsGroupBuilder<S>.() -> Unit) {
      myGroups += FragmentedDialogTagsGroupBuilder(value, name, userActivityListener).apply(setup).build()
    }

    /** An option shown as a tag while it is on; closing the tag turns it off. */
    fun tag(@Nls text: String, setup: FragmentedDialogBooleanOptionBuilder<TagButton, S>.() -> Unit) {
      // lateinit because the tag's close callback needs the option, which is built after the
      // button.
      lateinit var option: FragmentedDialogRemovableOption<TagButton, S>
      val button = TagButton(text) { option.setSelected(false) }
      // A tag needs no toggle handling: closing it already deselects it.
      option = FragmentedDialogBooleanOptionBuilder(text, button, value, userActivityListener, onToggle = { _, _ -> })
        .apply(setup).build()
      myGroups += option
    }

    override fun createOptions(): List<FragmentedDialogOptionsGroup<S>> {
      // Cleared so that a second showAndGet doesn't add the groups twice.
      myGroups.clear()
      optionBuilders()
      return myGroups.toList()
    }
  }

  /** A dialog of one command line, [command] followed by the options that [optionBuilders] adds. */
  class Commandline<S>(
    project: Project?,
    @Nls title: String,
    @Nls private val command: String,
    value: S,
    private val commandSuffix: ((S) -> String)? = null,
    @Nls popupTitle: String? = null,
    @Nls okButtonText: String? = null,
    helpTopic: String? = null,
    private val optionBuilders: FragmentedDialogCommandlineBuilder<S>.() -> Unit,
  ) : FragmentedDialog<S>(project, title, value, popupTitle, helpTopic, okButtonText) {
    override fun createOptions(): List<FragmentedDialogOptionsGroup<S>> =
      listOf(FragmentedDialogCommandlineBuilder(command, value, userActivityListener).apply(optionBuilders).build())

    /**
     * Null when no commandSuffix is given, which leaves the preview empty.
     */
    override fun preview(value: S): String? = commandSuffix?.invoke(value)
  }
}
