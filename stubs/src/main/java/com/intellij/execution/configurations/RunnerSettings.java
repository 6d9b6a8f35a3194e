// Stand-in for the IDE platform's per-runner settings of a run configuration (none are kept here).
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
