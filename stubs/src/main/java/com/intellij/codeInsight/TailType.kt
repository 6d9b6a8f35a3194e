// Stand-in for the IDE platform's completion tails: text inserted after an accepted item.
package com.intellij.codeInsight

open class TailType(val text: String)

object TailTypes {
  private val SPACE = TailType(" ")

  @JvmStatic
  fun insertSpaceType(): TailType = SPACE
}
