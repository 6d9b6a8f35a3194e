// Stand-in for the IDE platform's component transfer between backend and front-end: in one process a component is
// handed over by an id that maps to the component itself until the given disposable ends it.
package com.intellij.ide.rpc

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.swing.JComponent
import kotlinx.serialization.Serializable

@Serializable
data class ComponentDirectTransferId(val id: Long)

private val transferred = ConcurrentHashMap<Long, JComponent>()
private val ids = AtomicLong()

fun JComponent.setupTransfer(disposable: Disposable): ComponentDirectTransferId {
  val id = ids.incrementAndGet()
  transferred[id] = this
  Disposer.register(disposable) { transferred.remove(id) }
  return ComponentDirectTransferId(id)
}

val ComponentDirectTransferId.component: JComponent?
  get() = transferred[id]
