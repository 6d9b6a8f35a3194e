package com.intellij.docker.ui.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/** Shows the value of [property] in this text field and writes each edit back to it, until [parentDisposable] is disposed. */
fun JTextComponent.bindText(property: KMutableProperty0<String>, parentDisposable: Disposable) {
  // Set before the listener is added, so the initial value isn't written back to the property.
  text = property.get()
  val listener = object : DocumentListener {
    // Writes the whole text on every change.
    override fun insertUpdate(e: DocumentEvent) = property.set(text)
    override fun removeUpdate(e: DocumentEvent) = property.set(text)
    override fun changedUpdate(e: DocumentEvent) = property.set(text)
  }
  document.addDocumentListener(listener)
  Disposer.register(parentDisposable) { document.removeDocumentListener(listener) }
}
