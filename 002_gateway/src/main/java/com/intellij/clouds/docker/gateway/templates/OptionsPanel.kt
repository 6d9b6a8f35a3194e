package com.intellij.clouds.docker.gateway.templates

import com.intellij.docker.agent.devcontainers.feautures.TemplateOption
import com.intellij.openapi.ui.ComboBox
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** One editor per option of the chosen template: a check box for booleans, a combo for the rest (editable unless it is an enum). */
internal class OptionsPanel : JPanel() {
  val editors: MutableList<OptionEditor> = mutableListOf()

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun setup(options: List<TemplateOption>?) {
    // The earlier editors are removed, so calling setup again replaces the options instead of
    // adding to them.
    removeAll()
    editors.clear()
    options.orEmpty().forEach { option ->
      val editor = OptionEditor(option)
      editors += editor
      add(editor)
    }
    // revalidate lays the panel out again after its children change.
    revalidate()
  }

  class OptionEditor(option: TemplateOption) : JPanel() {
    val optionId: String? = option.id
    private val input: JComponent =
      if (option.type == "boolean") JCheckBox(option.description, option.default.toBoolean())
      else ComboBox((option.enum.ifEmpty { option.proposals }.ifEmpty { listOf(option.default) }).toTypedArray()).apply {
        // Only an enum fixes the list; proposals and the default can be edited freely.
        isEditable = option.enum.isEmpty()
        selectedItem = option.default
      }

    init {
      // A check box shows its own description, so only combos get a label, which falls back to the
      // id and then to empty text.
      if (input !is JCheckBox) add(JLabel(option.description.ifEmpty { option.id ?: "" }).apply { labelFor = input })
      add(input)
    }

    /**
     * A blank combo value counts as unset and gives null.
     */
    val optionValue: String?
      get() = when (val c = input) {
        is JCheckBox -> c.isSelected.toString()
        is ComboBox<*> -> c.selectedItem?.toString()?.takeIf { it.isNotBlank() }
        else -> null
      }
  }
}

/** The path itself when free, else the first free one with a numeric suffix (`name_1`, `name_2`, ...). */
internal fun generateUniqueFolderName(path: java.nio.file.Path): java.nio.file.Path =
  generateSequence(1) { it + 1 }.map { path.resolveSibling("${path.fileName}_$it") }
    .let { candidates -> if (!java.nio.file.Files.exists(path)) path else candidates.first { !java.nio.file.Files.exists(it) } }
