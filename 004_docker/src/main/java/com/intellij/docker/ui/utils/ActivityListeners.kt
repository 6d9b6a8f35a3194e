package com.intellij.docker.ui.utils

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.ItemListener
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [onEvent] in [scope] after each user edit inside this component or a component added to it later (text typed,
 * a button or combo box choice changed), under the modality of the moment, until [disposable] is disposed.
 */
fun Component.installActivityListener(disposable: CheckedDisposable, scope: CoroutineScope, onEvent: suspend () -> Unit) {
  val isActive = DockerUiUtilsInstallActivityListenerClosure2x1(disposable)
  val handle = DockerUiUtilsInstallActivityListenerClosure2x2(onEvent)
  // The modality is taken at the moment of the edit and passed on, because the launched coroutine
  // may run after it has changed.
  val fire = {
    val modality = ModalityState.current()
    scope.launch { if (isActive(modality)) handle(modality) }
    Unit
  }
  val documentListener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = fire()
    override fun removeUpdate(e: DocumentEvent) = fire()
    override fun changedUpdate(e: DocumentEvent) = fire()
  }
  val itemListener = ItemListener { fire() }
  val removals = mutableListOf<() -> Unit>()
  // Weak keys let components that leave the tree be collected; the set keeps a component added
  // again from getting a second listener.
  val installed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Component, Boolean>())
  fun install(c: Component) {
    // A component already seen is skipped, so listeners are never doubled.
    if (!installed.add(c)) return
    when (c) {
      is JTextComponent -> { c.document.addDocumentListener(documentListener); removals += { c.document.removeDocumentListener(documentListener) } }
      is AbstractButton -> { c.addItemListener(itemListener); removals += { c.removeItemListener(itemListener) } }
      is JComboBox<*> -> { c.addItemListener(itemListener); removals += { c.removeItemListener(itemListener) } }
    }
    if (c is Container) {
      // components added later (a page's content built after the listener) are listened to as well
      val added = object : ContainerAdapter() {
        override fun componentAdded(e: ContainerEvent) = install(e.child)
      }
      c.addContainerListener(added)
      removals += { c.removeContainerListener(added) }
      // Children present now are covered here; later ones through the container listener above.
      c.components.forEach(::install)
    }
  }
  install(this)
  // All listeners, including those put on components added later, are removed once the disposable
  // is disposed.
  Disposer.register(disposable) { removals.forEach { it() } }
}

@JvmName("installActivityListenerOn")
fun installActivityListener(component: Component, disposable: CheckedDisposable, scope: CoroutineScope, onEvent: suspend () -> Unit): Unit =
  component.installActivityListener(disposable, scope, onEvent)
