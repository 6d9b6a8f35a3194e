/*
 * Keeps a text component and a string property in step: the text starts from the property,
 * document edits go to the property, property changes go to the text, and the listener is dropped
 * on dispose.
 */
package com.intellij.docker.ui.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.util.Disposer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** Shows [property] in this text field and writes each edit back to it, until [parentDisposable] is disposed. */
fun JTextComponent.bindText(property: ObservableMutableProperty<String>, parentDisposable: Disposable) {
  text = property.get()
  val listener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = update()
    override fun removeUpdate(e: DocumentEvent) = update()
    override fun changedUpdate(e: DocumentEvent) = update()
    // Comparing first stops a value that came from the property from being written straight back
    // to it.
    private fun update() { if (property.get() != text) property.set(text) }
  }
  document.addDocumentListener(listener)
  property.afterChange(parentDisposable) { if (it != text) text = it }
  Disposer.register(parentDisposable) { document.removeDocumentListener(listener) }
}
