package com.intellij.docker.ui.utils

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBLabel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A field with its label above it, as run configuration editors show fields. */
fun <C : JComponent> wrapToLabeledComponent(component: C, text: String): LabeledComponent<C> = LabeledComponent.create(component, text)

/**
 * A separate JVM name, since this extension and the function above compile to the same static
 * signature.
 */
@JvmName("wrapToLabeledComponentOf")
fun <C : JComponent> C.wrapToLabeledComponent(text: String): LabeledComponent<C> = wrapToLabeledComponent(this, text)

/** A field between its label and a suffix (a unit, for example "seconds"). */
class LabeledComponentWithSuffix<C : JComponent>(val component: C, labelText: String, suffixText: String) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  val label: JBLabel = JBLabel(labelText)

  init {
    // Left to right: label, field, suffix.
    add(label)
    add(component)
    add(JBLabel(suffixText))
  }
}

fun <C : JComponent> wrapToLabeledComponentWithSuffix(component: C, text: String, suffix: String): LabeledComponentWithSuffix<C> =
  LabeledComponentWithSuffix(component, text, suffix)

/** Puts the label to the left of the field instead of above it. */
fun <T : LabeledComponent<*>> labelToWest(component: T): T = component.apply { labelLocation = BorderLayout.WEST }

/** What [f] reads from a fragment's component, or null while the fragment is hidden (removed from the editor). */
fun <T : JComponent, R> ifVisibleOrNull(component: T, f: T.() -> R): R? = if (component.isVisible) component.f() else null

/**
 * A separate JVM name, since this extension and the function above compile to the same static
 * signature.
 */
@JvmName("ifVisibleOrNullOf")
fun <T : JComponent, R> T.ifVisibleOrNull(f: T.() -> R): R? = ifVisibleOrNull(this, f)

/**
 * Keeps the labels of the editor's fragments aligned when fragments are shown or hidden. Alignment is layout only and
 * the console host lays nothing out, so the editor is returned as it is.
 */
fun <T : SettingsEditor<*>> withDynamicAnchorRecompute(editor: T): T = editor

/**
 * A separate JVM name, since this extension and the function above compile to the same static
 * signature.
 */
@JvmName("withDynamicAnchorRecomputeOf")
fun <T : SettingsEditor<*>> T.withDynamicAnchorRecompute(): T = withDynamicAnchorRecompute(this)

/** A field of several files, chosen with the descriptor; typed as one text. */
fun textFieldWithMultiFileBrowseButton(project: Project?, descriptor: FileChooserDescriptor): TextFieldWithBrowseButton =
  TextFieldWithBrowseButton().apply { addBrowseFolderListener(project, descriptor) }
