// Stand-in for the IDE platform's UI DSL alignment and gap constants (layout hints only here).
package com.intellij.ui.dsl.builder

sealed interface Align {
  companion object {
    @JvmField val FILL: Align = AlignX.FILL
    @JvmField val CENTER: Align = AlignX.CENTER
  }
}

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }

enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }

enum class RightGap { SMALL, COLUMNS }

enum class TopGap { SMALL, MEDIUM }

enum class BottomGap { NONE, SMALL, MEDIUM }
