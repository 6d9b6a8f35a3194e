// Stand-in for the IDE platform's environment variables field: NAME=value pairs separated by ';', typed on one line.
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.LabeledComponent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.JTextField;

public class EnvironmentVariablesComponent extends LabeledComponent<JTextField> {
  public EnvironmentVariablesComponent() {
    setComponent(new JTextField());
    setText("Environment variables:");
  }

  public Map<String, String> getEnvs() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String pair : getComponent().getText().split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return envs;
  }

  public void setEnvs(Map<String, String> envs) {
    getComponent().setText(envs.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(";")));
  }
}
