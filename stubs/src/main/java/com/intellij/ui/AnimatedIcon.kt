// Stand-in for the IDE platform's animated progress icon: a blank placeholder.
package com.intellij.ui

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

open class AnimatedIcon private constructor(private val icon: Icon) : Icon by icon {
  class Default private constructor() {
    companion object {
      @JvmField
      val INSTANCE: Icon = AnimatedIcon(EmptyIcon.ICON_16)
    }
  }
}
