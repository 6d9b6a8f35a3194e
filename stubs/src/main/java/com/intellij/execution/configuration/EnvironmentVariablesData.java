// Stand-in for the IDE platform's EnvironmentVariablesData: user-given variables and whether the parent's pass too.
package com.intellij.execution.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Map.of(), true);

  private final Map<String, String> envs;
  private final boolean passParentEnvs;

  private EnvironmentVariablesData(Map<String, String> envs, boolean passParentEnvs) {
    this.envs = new LinkedHashMap<>(envs);
    this.passParentEnvs = passParentEnvs;
  }

  public static EnvironmentVariablesData create(Map<String, String> envs, boolean passParentEnvs) {
    return new EnvironmentVariablesData(envs, passParentEnvs);
  }

  public Map<String, String> getEnvs() { return envs; }
  public boolean isPassParentEnvs() { return passParentEnvs; }
}
