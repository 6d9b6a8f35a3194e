// Stand-in for the IDE platform's list of command-line parameters.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParametersList {
  private final List<String> parameters = new ArrayList<>();

  public List<String> getList() { return new ArrayList<>(parameters); }
  public String[] getArray() { return parameters.toArray(new String[0]); }
  public void add(String parameter) { parameters.add(parameter); }
  public void addAll(Collection<String> all) { parameters.addAll(all); }
  public void addAll(String... all) { parameters.addAll(List.of(all)); }
  public void clearAll() { parameters.clear(); }
  public boolean isEmpty() { return parameters.isEmpty(); }
  /**
   * Joins with plain spaces in this stub; the platform quotes parameters containing spaces.
   */
  public String getParametersString() { return String.join(" ", parameters); }
}
