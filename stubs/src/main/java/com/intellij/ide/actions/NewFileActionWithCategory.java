// Stand-in for the IDE platform's new-file action with a category in the New menu.
package com.intellij.ide.actions;

public interface NewFileActionWithCategory {
  String getCategory();
}
