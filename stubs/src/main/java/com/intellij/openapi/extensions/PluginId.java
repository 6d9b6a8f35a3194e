// Stand-in for the IDE platform's plug-in id.
package com.intellij.openapi.extensions;

public final class PluginId {
  private final String idString;

  private PluginId(String idString) { this.idString = idString; }

  public static PluginId getId(String id) { return new PluginId(id); }
  /**
   * Never null here; the platform returns null for an unknown id.
   */
  public static PluginId findId(String id) { return new PluginId(id); }
  public String getIdString() { return idString; }
  @Override public String toString() { return idString; }
  @Override public boolean equals(Object o) { return o instanceof PluginId && ((PluginId)o).idString.equals(idString); }
  @Override public int hashCode() { return idString.hashCode(); }
}
