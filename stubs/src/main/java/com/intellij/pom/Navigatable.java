// Stand-in for the IDE platform's Navigatable: something the IDE can show (a file position, a node).
package com.intellij.pom;

public interface Navigatable {
  Navigatable[] EMPTY_NAVIGATABLE_ARRAY = new Navigatable[0];

  void navigate(boolean requestFocus);
  default boolean canNavigate() { return true; }
  default boolean canNavigateToSource() { return canNavigate(); }
}
