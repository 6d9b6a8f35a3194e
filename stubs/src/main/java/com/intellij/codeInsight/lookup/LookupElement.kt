// Stand-in for the IDE platform's completion items: a lookup string with its presentation, priority and what is
// inserted after it.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.TailType

open class LookupElement(val lookupString: String) {
  open val typeText: String? get() = null
  open val priority: Double get() = 0.0
  open val tailType: TailType? get() = null

  /** The text accepting the item inserts. */
  fun insertedText(): String = lookupString + (tailType?.text ?: "")

  override fun toString(): String = lookupString + (typeText?.let { "  $it" } ?: "")
}

class LookupElementBuilder private constructor(lookupString: String, override val typeText: String?) : LookupElement(lookupString) {
  /**
   * grayed is ignored here; the platform draws the type text gray when it is true.
   */
  fun withTypeText(typeText: String?, grayed: Boolean): LookupElementBuilder = LookupElementBuilder(lookupString, typeText)

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null)
  }
}

/** An item decorated by another: the same string and presentation, one thing changed. */
open class LookupElementDecorator(val delegate: LookupElement) : LookupElement(delegate.lookupString) {
  override val typeText: String? get() = delegate.typeText
  override val priority: Double get() = delegate.priority
  override val tailType: TailType? get() = delegate.tailType
}

object TailTypeDecorator {
  @JvmStatic
  fun withTail(element: LookupElement, tail: TailType): LookupElement = object : LookupElementDecorator(element) {
    override val tailType: TailType get() = tail
  }
}
