// Stand-in for the IDE platform's coroutine helpers: the UI thread is the AWT event queue, which runs headless too.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
  override fun toString(): String = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

@Suppress("UnusedReceiverParameter")
val Dispatchers.UI: CoroutineDispatcher get() = EdtDispatcher

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/**
 * Takes no read lock, unlike the platform.
 */
suspend fun <T> readAction(action: () -> T): T = action()

/**
 * Ignores project and does not wait for indexing to finish, unlike the platform.
 */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = withContext(EdtDispatcher) { action() }

suspend fun <T> edtWriteAction(action: () -> T): T = withContext(EdtDispatcher) { action() }

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

fun invokeLater(state: ModalityState = ModalityState.NON_MODAL, runnable: () -> Unit) =
  ApplicationManager.getApplication().invokeLater(runnable, state)

fun <T> writeIntentReadAction(action: () -> T): T = action()
