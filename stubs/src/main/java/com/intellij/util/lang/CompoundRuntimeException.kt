// Stand-in for the IDE platform's CompoundRuntimeException: several failures as one.
package com.intellij.util.lang

class CompoundRuntimeException(val exceptions: List<Throwable>) :
  RuntimeException(exceptions.joinToString("; ") { it.toString() }, exceptions.firstOrNull()) {
  init { exceptions.drop(1).forEach { addSuppressed(it) } }
}
