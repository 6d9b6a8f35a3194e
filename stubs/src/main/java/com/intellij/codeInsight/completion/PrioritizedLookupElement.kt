// Stand-in for the IDE platform's prioritized completion item: higher priorities are offered first.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator

object PrioritizedLookupElement {
  @JvmStatic
  fun withPriority(element: LookupElement, priority: Double): LookupElement = object : LookupElementDecorator(element) {
    override val priority: Double get() = priority
  }
}
