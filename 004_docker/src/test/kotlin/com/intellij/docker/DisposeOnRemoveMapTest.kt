/*
 * Checks when DisposeOnRemoveMap disposes its values. A value is disposed when another value
 * replaces it under the same key, when a predicate removes its entry, or when the parent
 * disposable is disposed. Putting the same instance again under its key leaves it undisposed.
 */
package com.intellij.docker

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DisposeOnRemoveMapTest {
  private class Node : Disposable {
    var disposed = false
    override fun dispose() {
      disposed = true
    }
  }

  @Test
  fun `nodes leaving the tree map are disposed, kept ones are not`() {
    val parent = Disposer.newDisposable()
    val map = DisposeOnRemoveMap<String, Node>(ConcurrentHashMap(), parent)
    val (a, b, c, replaced) = listOf(Node(), Node(), Node(), Node())
    map["a"] = a; map["b"] = b; map["c"] = replaced
    // Replacing the value under "c" must dispose the value it held before.
    map["c"] = c
    assertTrue(replaced.disposed)

    // Only the entry matched by the predicate leaves the map and is disposed; "b" and "c" stay.
    map.removeEntriesBy { it.key == "a" }
    assertTrue(a.disposed)
    assertEquals(setOf("b", "c"), map.keys)

    map["b"] = b
    assertFalse(b.disposed, "putting the same node again keeps it")

    // Disposing the parent disposes every value still held and leaves the map empty.
    Disposer.dispose(parent)
    assertTrue(b.disposed && c.disposed)
    assertTrue(map.isEmpty())
  }
}
