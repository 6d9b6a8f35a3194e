package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import com.intellij.docker.ui.components.ComboBoxWithAutoCompletion
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialogOptionsGroup
import com.intellij.ui.components.JBTextField
import org.jetbrains.annotations.Nls
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Builds a command line: the [command] followed by the fields of its options, in the order they are added
 * (an option may ask to go first, right after the command).
 */
class FragmentedDialogCommandlineBuilder<S>(
  @Nls command: String,
  private val settings: S,
  private val userActivityListener: FragmentedDialog.UserActivityListener,
) : FragmentedDialogOptionBuilder<JPanel, S>() {

  /** A field with the label shown before it on the command line, such as `--name`. */
  open class ComponentWithLabel(open val component: JComponent, @Nls label: String) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)) {
    /**
     * The label is added first so it stands before the field.
     */
    init {
      add(JLabel(label))
      add(component)
    }
  }

  class ComboBoxWithLabel<T>(component: ComboBoxWithAutoCompletion<T>, @Nls label: String) : ComponentWithLabel(component, label) {
    // Read from the base class's field, which is set before its init adds the component.
    @Suppress("UNCHECKED_CAST")
    override val component: ComboBoxWithAutoCompletion<T> get() = super.component as ComboBoxWithAutoCompletion<T>
  }

  /**
   * The command label sits at index 0, so "first" options are inserted at index 1, right after it.
   */
  private val myPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { add(JLabel(command)) }
  private val myOptions = mutableListOf<FragmentedDialogOptionsGroup<S>>()

  /** Puts the component next on the command line. */
  fun next(component: JComponent): JComponent {
    myPanel.add(component)
    return component
  }

  /**
   * Static options have an empty name and are not removable, so they never appear in the list.
   */
  fun staticText(component: JBTextField, setup: FragmentedDialogComponentOptionBuilder<JBTextField, S>.() -> Unit) =
    option(component, "", false, false, setup)

  /**
   * A removable option, offered under name in the "Modify options" list.
   */
  fun text(component: JBTextField, @Nls name: String, first: Boolean = false,
           setup: FragmentedDialogComponentOptionBuilder<JBTextField, S>.() -> Unit) =
    option(component, name, true, first, setup)

  fun staticTextWithLabel(component: JBTextField, @Nls label: String,
                          setup: FragmentedDialogComponentOptionBuilder<ComponentWithLabel, S>.() -> Unit) =
    option(ComponentWithLabel(component, label), label, false, false, setup)

  /**
   * The combo box's placeholder serves as the option name.
   */
  fun <T> staticComboBox(component: ComboBoxWithAutoCompletion<T>,
                         setup: FragmentedDialogComponentOptionBuilder<ComboBoxWithAutoCompletion<T>, S>.() -> Unit) =
    option(component, component.placeholder, false, false, setup)

  fun <T> staticComboBoxWithLabel(component: ComboBoxWithAutoCompletion<T>, @Nls label: String,
                                  setup: FragmentedDialogComponentOptionBuilder<ComboBoxWithLabel<T>, S>.() -> Unit) =
    option(ComboBoxWithLabel(component, label), label, false, false, setup)

  private fun <C : JComponent> option(component: C, name: String, removable: Boolean, first: Boolean,
                                      setup: FragmentedDialogComponentOptionBuilder<C, S>.() -> Unit) {
    // Each later "first" option goes in front of earlier ones. Example: A first, then B first,
    // gives command B A.
    if (first) myPanel.add(component, 1) else next(component)
    myOptions += FragmentedDialogComponentOptionBuilder(name, component, settings, userActivityListener, removable).apply(setup).build()
  }

  /**
   * The group has no popupInfo, so its options are listed under their own names.
   */
  override fun build(): FragmentedDialogOptionsGroup<S> = FragmentedDialogOptionsGroup(myPanel, null, settings, myOptions)
}
