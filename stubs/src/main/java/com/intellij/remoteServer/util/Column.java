// Stand-in for the IDE platform's remote-servers table column: a header and a value per row.
package com.intellij.remoteServer.util;

public abstract class Column<T> {
  private final String name;

  public Column(String name) { this.name = name; }

  public String getName() { return name; }
  public abstract Object getColumnValue(T row);
  public Class<?> getColumnClass() { return Object.class; }
  public Class<?> getValueClass() { return getColumnClass(); }
}
