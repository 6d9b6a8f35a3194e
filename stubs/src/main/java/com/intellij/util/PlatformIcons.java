// Stand-in for the IDE platform's common icons: blank placeholders.
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public interface PlatformIcons {
  Icon SELECT_ALL_ICON = EmptyIcon.ICON_16;
  Icon UNSELECT_ALL_ICON = EmptyIcon.ICON_16;
}
