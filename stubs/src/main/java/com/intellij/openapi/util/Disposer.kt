// Stand-in for the IDE platform's Disposer: a tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString(): String = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }

  @JvmStatic
  fun newCheckedDisposable(): CheckedDisposable = newCheckedDisposable("newCheckedDisposable")

  @JvmStatic
  fun newCheckedDisposable(debugName: String): CheckedDisposable = object : CheckedDisposable {
    @Volatile private var disposed = false
    override fun isDisposed(): Boolean = disposed
    override fun dispose() {
      disposed = true
    }
    override fun toString(): String = debugName
  }

  @JvmStatic
  fun newCheckedDisposable(parent: Disposable, debugName: String = "newCheckedDisposable"): CheckedDisposable =
    newCheckedDisposable(debugName).also { register(parent, it) }

  /**
   * In this stub, registering under an already disposed parent disposes the child, whereas the
   * platform's Disposer throws; registering a child again moves it from its old parent.
   */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    val parentDisposed = synchronized(this) {
      if (parent in disposed) return@synchronized true
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { mutableListOf() }.add(child)
      parents[child] = parent
      false
    }
    // a child of a disposed parent is disposed at once, outside the lock: its dispose may take other locks
    if (parentDisposed) dispose(child)
  }

  @JvmStatic
  fun tryRegister(parent: Disposable, child: Disposable): Boolean {
    if (isDisposed(parent)) return false
    register(parent, child); return true
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().reversed()
    }
    if (disposable is Disposable.Parent) disposable.beforeTreeDispose()
    kids.forEach { dispose(it) }
    disposable.dispose()
  }
}
