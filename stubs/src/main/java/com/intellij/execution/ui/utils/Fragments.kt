// Stand-in for the IDE platform's Kotlin DSL of run configuration editor fragments: fields, tags, tags with variants
// and nested groups, collected into the fragments of a FragmentedSettingsEditor.
package com.intellij.execution.ui.utils

import com.intellij.execution.ui.NestedGroupFragment
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.TagButton
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

fun <S> fragments(title: String = "", id: String = "", setup: FragmentsBuilder<S>.() -> Unit): MutableList<SettingsEditorFragment<S, *>> =
  FragmentsBuilder<S>(id, title).apply(setup).fragments

fun <S> fragmentsBuilder(id: String, title: String = "", setup: FragmentsBuilder<S>.() -> Unit): MutableList<SettingsEditorFragment<S, *>> =
  fragments(title, id, setup)

class FragmentsBuilder<S>(val id: String, val title: String) {
  val fragments: MutableList<SettingsEditorFragment<S, *>> = ArrayList()

  fun <C : JComponent> fragment(id: String, component: C, setup: SettingsEditorFragmentBuilder<S, C>.() -> Unit): SettingsEditorFragment<S, C> =
    SettingsEditorFragmentBuilder<S, C>(id, component).apply(setup).build().also { fragments += it }

  fun tag(id: String, name: String, setup: TagBuilder<S>.() -> Unit): SettingsEditorFragment<S, TagButton> =
    TagBuilder<S>(id, name).apply(setup).build().also { fragments += it }

  fun variantableTag(id: String, name: String, setup: VariantableTagBuilder<S>.() -> Unit): SettingsEditorFragment<S, TagButton> =
    VariantableTagBuilder<S>(id, name).apply(setup).build().also { fragments += it }

  fun group(id: String, name: String, setup: NestedGroupBuilder<S>.() -> Unit): NestedGroupFragment<S> =
    NestedGroupBuilder<S>(id, name).apply(setup).build().also { fragments += it }

  fun <F : SettingsEditorFragment<S, *>> customFragment(fragment: F): F = fragment.also { fragments += it }
}

/** What every fragment builder sets. */
abstract class FragmentBuilderBase<S>(val id: String) {
  var name: String? = null
  var group: String? = null
  var visible: (S) -> Boolean = { true }
  var removable: Boolean = true
  var actionHint: String? = null
  var actionDescription: String? = null
  var onToggle: (Boolean) -> Unit = {}

  protected fun <C : JComponent, F : SettingsEditorFragment<S, C>> F.configured(): F = apply {
    isRemovable = removable
    actionHint = this@FragmentBuilderBase.actionHint
    actionDescription = this@FragmentBuilderBase.actionDescription
    setOnToggle { onToggle(it) }
  }
}

class SettingsEditorFragmentBuilder<S, C : JComponent>(id: String, private val component: C) : FragmentBuilderBase<S>(id) {
  var reset: (S, C) -> Unit = { _, _ -> }
  var apply: (S, C) -> Unit = { _, _ -> }
  var validation: (S, C) -> ValidationInfo? = { _, _ -> null }
  var editorGetter: ((C) -> JComponent)? = null

  fun build(): SettingsEditorFragment<S, C> =
    SettingsEditorFragment<S, C>(id, name, group, component, { s, c -> reset(s, c) }, { s, c -> apply(s, c) }, { visible(it) }).configured().also {
      it.setValidation { s, c -> validation(s, c) }
      editorGetter?.let { getter -> it.setEditorGetter { c -> getter(c) } }
    }
}

/** A tag: on while shown; applying stores whether it is shown. */
class TagBuilder<S>(id: String, private val tagName: String) : FragmentBuilderBase<S>(id) {
  var getter: (S) -> Boolean = { false }
  var setter: (S, Boolean) -> Unit = { _, _ -> }
  var validation: (S, TagButton) -> ValidationInfo? = { _, _ -> null }

  fun build(): SettingsEditorFragment<S, TagButton> {
    if (name == null) name = tagName
    return SettingsEditorFragment<S, TagButton>(id, name, group, TagButton(tagName), { _, _ -> }, { s, c -> setter(s, c.isVisible) },
                                                { getter(it) }).configured().also {
      it.setValidation { s, c -> validation(s, c) }
    }
  }
}

/** A tag with variants, one of which is chosen while the tag is shown (the console host asks for it). */
class VariantableTagBuilder<S>(id: String, private val tagName: String) : FragmentBuilderBase<S>(id) {
  private class Variant<S>(val key: Any, val name: String, val getter: (S) -> Boolean, val setter: (S, Boolean) -> Unit,
                           val validation: (S) -> ValidationInfo?)

  private val variants = ArrayList<Variant<S>>()

  fun variant(key: Any, name: String, hint: String? = null, description: String? = null, getter: (S) -> Boolean,
              setter: (S, Boolean) -> Unit = { _, _ -> }, validation: (S) -> ValidationInfo? = { null }) {
    variants += Variant(key, name, getter, setter, validation)
  }

  /** A variant with its setter given last (as a trailing lambda). */
  fun variant(key: Any, name: String, hint: String?, description: String?, getter: (S) -> Boolean, setter: (S, Boolean) -> Unit) {
    variants += Variant(key, name, getter, setter) { null }
  }

  fun build(): SettingsEditorFragment<S, TagButton> {
    if (name == null) name = tagName
    val combo = javax.swing.JComboBox(variants.map { it.name }.toTypedArray())
    val tag = TagButton(tagName).apply { add(combo) }
    return SettingsEditorFragment<S, TagButton>(id, name, group, tag,
                                                { s, _ -> combo.selectedIndex = variants.indexOfFirst { it.getter(s) }.coerceAtLeast(0) },
                                                { s, c ->
                                                  val chosen = if (c.isVisible) combo.selectedIndex else 0
                                                  variants.forEachIndexed { i, v -> v.setter(s, i == chosen) }
                                                },
                                                { visible(it) }).configured().also {
      it.setValidation { s, _ -> variants.getOrNull(combo.selectedIndex)?.validation?.invoke(s) }
    }
  }
}

class NestedGroupBuilder<S>(id: String, private val groupName: String) : FragmentBuilderBase<S>(id) {
  var childrenGroupName: String? = null
  var children: FragmentsBuilder<S>.() -> Unit = {}

  fun build(): NestedGroupFragment<S> {
    val builder = this
    return object : NestedGroupFragment<S>(id, name ?: groupName, group, { visible(it) }) {
      override fun createChildren(): List<SettingsEditorFragment<S, *>> = FragmentsBuilder<S>(builder.id, groupName).apply(builder.children).fragments
      override fun getChildrenGroupName(): String = builder.childrenGroupName ?: groupName
    }.configured()
  }
}
