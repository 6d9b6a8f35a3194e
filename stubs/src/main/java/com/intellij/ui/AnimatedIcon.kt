// Stand-in for the IDE platform's animated progress icon: a blank placeholder.
package com.intellij.ui

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

open class AnimatedIcon protected constructor(private val icon: Icon) : Icon by icon {
  class Default : AnimatedIcon(EmptyIcon.ICON_16) {
    companion object {
      @JvmField
      val INSTANCE: Icon = Default()
    }
  }

  companion object {
    @JvmField
    val ANIMATION_IN_RENDERER_ALLOWED: com.intellij.openapi.util.Key<Boolean> = com.intellij.openapi.util.Key.create("ANIMATION_IN_RENDERER_ALLOWED")
  }
}
