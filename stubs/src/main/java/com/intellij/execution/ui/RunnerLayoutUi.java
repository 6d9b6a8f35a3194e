// Stand-in for the IDE platform's layout of a run tab (no tabs here).
package com.intellij.execution.ui;

public interface RunnerLayoutUi {
}
