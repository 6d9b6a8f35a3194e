// Stand-in for the IDE platform's icon helpers: blank placeholders.
package com.intellij.util

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object IconUtil {
  @JvmStatic
  fun getAddIcon(): Icon = EmptyIcon.ICON_16

  @JvmStatic
  fun getRemoveIcon(): Icon = EmptyIcon.ICON_16
}
