// Stand-in for the IDE platform's badges: blank placeholder icons.
package com.intellij.ui.components

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object Badge {
  @JvmField val beta: Icon = EmptyIcon.create(16)
  @JvmField val new: Icon = EmptyIcon.create(16)
}
