// Stand-in for the IDE platform's element patterns: a pattern is a list of conditions an element must meet.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?, context: ProcessingContext): Boolean
}

abstract class PatternCondition<T>(private val debugName: String?) {
  abstract fun accepts(t: T, context: ProcessingContext): Boolean
  override fun toString(): String = debugName.toString()
}

open class PsiElementPattern<T : PsiElement, Self : PsiElementPattern<T, Self>>(private val aClass: Class<T>) : ElementPattern<T> {
  private val conditions = ArrayList<PatternCondition<in T>>()

  /**
   * with changes this pattern and returns it, where the platform's patterns stay unchanged and
   * return a new one.
   */
  @Suppress("UNCHECKED_CAST")
  fun with(condition: PatternCondition<in T>): Self = also { conditions += condition } as Self

  @Suppress("UNCHECKED_CAST")
  override fun accepts(o: Any?, context: ProcessingContext): Boolean =
    aClass.isInstance(o) && conditions.all { it.accepts(o as T, context) }

  class Capture<T : PsiElement>(aClass: Class<T>) : PsiElementPattern<T, Capture<T>>(aClass)
}

object PlatformPatterns {
  @JvmStatic
  fun psiElement(): PsiElementPattern.Capture<PsiElement> = PsiElementPattern.Capture(PsiElement::class.java)
}
