// Stand-in for the IDE platform's list model listening helpers.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** Calls [listener] on every change of the model until [parentDisposable] is disposed. */
fun ListModel<*>.whenListChanged(parentDisposable: Disposable? = null, listener: (ListDataEvent) -> Unit) {
  val dataListener = object : ListDataListener {
    override fun intervalAdded(e: ListDataEvent) = listener(e)
    override fun intervalRemoved(e: ListDataEvent) = listener(e)
    override fun contentsChanged(e: ListDataEvent) = listener(e)
  }
  addListDataListener(dataListener)
  if (parentDisposable != null) Disposer.register(parentDisposable, Disposable { removeListDataListener(dataListener) })
}
