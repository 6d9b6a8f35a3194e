// Stand-in for the IDE platform's tab set listener: told when a tab is selected.
package com.intellij.ui.content;

public interface ContentManagerListener {
  default void selectionChanged(Content selected) {}
}
