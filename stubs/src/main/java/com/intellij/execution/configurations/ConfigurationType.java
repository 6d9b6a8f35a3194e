// Stand-in for the IDE platform's kind of run configuration.
package com.intellij.execution.configurations;

public interface ConfigurationType {
  String getId();
  String getDisplayName();
}
