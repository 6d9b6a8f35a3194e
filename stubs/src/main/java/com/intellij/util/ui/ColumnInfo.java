// Stand-in for the IDE platform's ColumnInfo: a table column of items, with its name and the value it shows.
package com.intellij.util.ui;

import java.util.Comparator;

public abstract class ColumnInfo<Item, Aspect> {
  private final String name;

  public ColumnInfo(String name) { this.name = name; }

  public String getName() { return name; }

  public abstract Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) { return false; }

  public void setValue(Item item, Aspect value) {}

  public Class<?> getColumnClass() { return String.class; }

  public Comparator<Item> getComparator() { return null; }
}
