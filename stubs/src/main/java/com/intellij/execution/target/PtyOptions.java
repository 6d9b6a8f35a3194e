// Stand-in for the IDE platform's PtyOptions: the pseudo-terminal size a target process starts with.
package com.intellij.execution.target;

public interface PtyOptions {
  int getInitialColumns();
  int getInitialRows();
}
