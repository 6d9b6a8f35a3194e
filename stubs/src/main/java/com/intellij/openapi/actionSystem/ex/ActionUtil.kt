// Stand-in for the IDE platform's action helpers.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key
import javax.swing.Icon

object ActionUtil {
  @JvmField
  val SECONDARY_ICON: Key<Icon> = Key.create("SECONDARY_ICON")
}
