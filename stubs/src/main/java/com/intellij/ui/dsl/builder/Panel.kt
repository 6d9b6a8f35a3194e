// Stand-in for the IDE platform's Kotlin UI DSL: builds real Swing components row by row (a row is a panel of a
// label and its cells), and records bindings in the DialogPanel. The console host lists these components as form
// fields (see host.ConsoleForm).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ItemEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Builds plain Swing components at once: each row is a left-aligned flow panel stacked vertically,
 * and bindings and validators are recorded on the returned DialogPanel. Unlike the platform DSL,
 * there is no grid, so alignment, gap, column and resize hints are accepted and ignored.
 */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  dialogPanel.layout = BoxLayout(dialogPanel, BoxLayout.Y_AXIS)
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}

private fun JComponent.visibleWhile(property: ObservableProperty<Boolean>) {
  isVisible = property.get()
  property.afterChange { isVisible = it }
}

class Panel internal constructor(internal val dialogPanel: DialogPanel, val component: JPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val rowPanel = JPanel(FlowLayout(FlowLayout.LEFT))
    component.add(rowPanel)
    val row = Row(this, rowPanel)
    if (label != null) row.label(label)
    row.init()
    return row
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = JPanel()
    nested.layout = BoxLayout(nested, BoxLayout.Y_AXIS)
    component.add(nested)
    return Panel(dialogPanel, nested).also { it.init() }
  }

  fun group(title: String? = null, init: Panel.() -> Unit): Row = row {
    val nested = JPanel()
    nested.layout = BoxLayout(nested, BoxLayout.Y_AXIS)
    cell(nested)
    Panel(dialogPanel, nested).apply { if (title != null) row { label(title) } }.init()
  }

  /**
   * The indent flag is ignored, so the group looks the same either way.
   */
  fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row = group(title, init)

  fun indent(init: Panel.() -> Unit): Panel = panel(init)

  /** A group of rows whose radio buttons exclude each other. */
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): Panel {
    val group = panel { if (title != null) row { label(title) }; init() }
    val buttons = javax.swing.ButtonGroup()
    fun collect(c: java.awt.Component) {
      if (c is javax.swing.JRadioButton) buttons.add(c)
      if (c is java.awt.Container) c.components.forEach { collect(it) }
    }
    collect(group.component)
    return group
  }

  /**
   * Unlike the platform DSL, no separator line is added; the call returns this panel unchanged.
   */
  fun separator(): Panel = this

  fun customize(gaps: UnscaledGaps): Panel = this

  fun visibleIf(property: ObservableProperty<Boolean>): Panel = also { component.visibleWhile(property) }

  fun enabled(isEnabled: Boolean): Panel = also { component.isEnabled = isEnabled }

  fun align(align: Align): Panel = this
}

class Row internal constructor(val parent: Panel, val component: JPanel) {
  private val dialogPanel get() = parent.dialogPanel

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(this, component, dialogPanel)
  }

  fun cell(): Cell<JLabel> = cell(JLabel())

  fun <T : JComponent> scrollCell(component: T): Cell<T> {
    this.component.add(com.intellij.ui.components.JBScrollPane(component))
    return Cell(this, component, dialogPanel)
  }

  fun label(text: String): Cell<JLabel> = cell(JBLabel(text))

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun radioButton(text: String): Cell<com.intellij.ui.components.JBRadioButton> = cell(com.intellij.ui.components.JBRadioButton(text))

  fun textField(): Cell<JBTextField> = cell(JBTextField())

  fun <T> comboBox(items: Collection<T>): Cell<com.intellij.openapi.ui.ComboBox<T>> =
    cell(com.intellij.openapi.ui.ComboBox(com.intellij.ui.CollectionComboBoxModel(items.toList())))

  fun <T> comboBox(model: javax.swing.ComboBoxModel<T>, renderer: javax.swing.ListCellRenderer<in T?>? = null): Cell<com.intellij.openapi.ui.ComboBox<T>> =
    cell(com.intellij.openapi.ui.ComboBox(model).apply { if (renderer != null) setRenderer(renderer) })

  fun passwordField(): Cell<com.intellij.ui.components.JBPasswordField> = cell(com.intellij.ui.components.JBPasswordField())

  fun spinner(range: IntRange): Cell<com.intellij.ui.JBIntSpinner> = cell(com.intellij.ui.JBIntSpinner(range.first, range.first, range.last))

  fun textFieldWithBrowseButton(descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor, project: com.intellij.openapi.project.Project?, fileChosen: ((com.intellij.openapi.vfs.VirtualFile) -> String)? = null): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton> =
    textFieldWithBrowseButton()

  fun textFieldWithBrowseButton(): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton> = cell(com.intellij.openapi.ui.TextFieldWithBrowseButton())

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /**
   * The maxLineLength and action arguments are ignored and the text is shown as plain read-only
   * text, so HTML tags and links are not rendered as the platform DSL renders them.
   */
  fun text(text: String, maxLineLength: Int = 0, action: ((HyperlinkEvent) -> Unit)? = null): Cell<JEditorPane> =
    cell(JEditorPane("text/plain", text).apply { isEditable = false })

  fun comment(text: String, maxLineLength: Int = 0, action: ((HyperlinkEvent) -> Unit)? = null): Cell<JEditorPane> = text(text, maxLineLength, action)

  fun comment(text: String, action: (HyperlinkEvent) -> Unit): Cell<JEditorPane> = text(text, 0, action)

  fun button(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { action(it) } })

  fun link(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink> =
    cell(com.intellij.ui.components.ActionLink(text, action))

  fun browserLink(text: String, url: String): Cell<com.intellij.ui.components.ActionLink> =
    link(text) { com.intellij.ide.BrowserUtil.browse(url) }

  fun placeholder(): Placeholder {
    val holder = JPanel(BorderLayout())
    component.add(holder)
    return Placeholder(holder)
  }

  fun visibleIf(property: ObservableProperty<Boolean>): Row = also { component.visibleWhile(property) }

  fun enabled(isEnabled: Boolean): Row = also { component.isEnabled = isEnabled }

  fun resizableRow(): Row = this

  fun visible(isVisible: Boolean): Row = also { component.isVisible = isVisible }

  fun visibleIf(predicate: com.intellij.ui.layout.ComponentPredicate): Row = also {
    component.isVisible = predicate()
    predicate.addListener { component.isVisible = it }
  }

  /**
   * Top and bottom gaps are ignored; rows get only FlowLayout's default spacing.
   */
  fun topGap(gap: TopGap): Row = this

  fun bottomGap(gap: BottomGap): Row = this

  fun layout(layout: RowLayout): Row = this
}

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

/** A button for an action in a DSL row; pressing it runs the action with an empty context. */
class ActionButton(val action: AnAction) : JButton(action.templatePresentation.text ?: "") {
  init {
    addActionListener {
      // The place is fixed and the data context is empty, so an action that reads data from the
      // context finds none.
      val event = com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("unknown", action.templatePresentation.clone(),
                                                                                          com.intellij.openapi.actionSystem.DataContext.EMPTY_CONTEXT)
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    }
  }
}

class Placeholder internal constructor(private val holder: JPanel) {
  var component: JComponent? = null
    set(value) {
      field = value
      holder.removeAll()
      if (value != null) holder.add(value, BorderLayout.CENTER)
      holder.revalidate()
    }

  fun align(align: Align): Placeholder = this
}

class Cell<out T : JComponent> internal constructor(private val row: Row, val component: T, private val dialogPanel: DialogPanel) {
  fun align(align: Align): Cell<T> = this
  fun gap(rightGap: RightGap): Cell<T> = this
  fun resizableColumn(): Cell<T> = this
  fun columns(columns: Int): Cell<T> = this
  fun customize(gaps: UnscaledGaps): Cell<T> = this

  /** A label before the component, tied to it. */
  fun label(text: String): Cell<T> {
    val label = JBLabel(text)
    label.labelFor = component
    val index = row.component.components.indexOf(component)
    row.component.add(label, maxOf(index, 0))
    return this
  }

  fun comment(text: String?): Cell<T> {
    if (text != null) row.component.add(JLabel(text))
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = also { component.task() }

  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = also { component.visibleWhile(property) }

  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = also {
    component.isEnabled = property.get()
    property.afterChange { component.isEnabled = it }
  }

  fun enabledIf(predicate: com.intellij.ui.layout.ComponentPredicate): Cell<T> = also {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }

  /**
   * The title is ignored and the description becomes a tooltip, whereas the platform DSL adds a
   * help icon after the component.
   */
  fun contextHelp(description: String, title: String? = null): Cell<T> = also { component.toolTipText = description }

  fun enabled(isEnabled: Boolean): Cell<T> = also { component.isEnabled = isEnabled }

  fun visible(isVisible: Boolean): Cell<T> = also { component.isVisible = isVisible }

  fun onChanged(listener: (T) -> Unit): Cell<T> {
    when (val c = component) {
      is JToggleButton -> c.addItemListener { if (it.stateChange == ItemEvent.SELECTED || it.stateChange == ItemEvent.DESELECTED) listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = listener(component)
      })
    }
    return this
  }

  fun validationOnApply(validation: (T) -> ValidationInfo?): Cell<T> = also { dialogPanel.validators += { validation(component) } }

  /**
   * This validates only on apply, not while the user types as in the platform DSL.
   */
  fun validationOnInput(validation: (T) -> ValidationInfo?): Cell<T> = validationOnApply(validation)

  internal fun bind(reset: () -> Unit, apply: () -> Unit, isModified: () -> Boolean): Cell<T> =
    also { dialogPanel.bindings += DialogPanel.Binding(reset, apply, isModified) }
}

fun <T : JToggleButton> Cell<T>.bindSelected(property: KMutableProperty0<Boolean>): Cell<T> =
  bindSelected(property::get, property::set)

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
  component.isSelected = getter()
  return bind({ component.isSelected = getter() }, { setter(component.isSelected) }, { component.isSelected != getter() })
}

/** Ties the box to an observable property both ways. */
fun <T : JToggleButton> Cell<T>.bindSelected(property: ObservableMutableProperty<Boolean>): Cell<T> {
  component.isSelected = property.get()
  property.afterChange { if (component.isSelected != it) component.isSelected = it }
  component.addItemListener { if (property.get() != component.isSelected) property.set(component.isSelected) }
  return this
}

fun <T : JTextComponent> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> = bindText(property::get, property::set)

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> {
  component.text = getter()
  return bind({ component.text = getter() }, { setter(component.text) }, { component.text != getter() })
}

fun <T : JTextComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
  component.text = property.get()
  property.afterChange { if (component.text != it) component.text = it }
  return onChanged { if (property.get() != it.text) property.set(it.text) }
}

/** A button in the row that runs the action. */
fun Row.actionButton(action: AnAction, actionPlace: String = "unknown"): Cell<JButton> = cell(ActionButton(action))

val Cell<JToggleButton>.selected: com.intellij.ui.layout.ComponentPredicate
  get() = object : com.intellij.ui.layout.ComponentPredicate() {
    override fun invoke(): Boolean = component.isSelected
    override fun addListener(listener: (Boolean) -> Unit) = component.addItemListener { listener(component.isSelected) }
  }

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> = also { component.isSelected = value }

fun <T : JTextComponent> Cell<T>.text(text: String): Cell<T> = also { component.text = text }
