// Stand-in for the IDE platform's ListTableModel: a table model over a list of items, one ColumnInfo per column.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/**
 * Cells are read-only and of class Object here, as AbstractTableModel's defaults stand; the
 * platform class asks each ColumnInfo instead.
 */
public class ListTableModel<Item> extends AbstractTableModel {
  private final ColumnInfo<Item, ?>[] columns;
  private List<Item> items;

  @SafeVarargs
  public ListTableModel(ColumnInfo<Item, ?>... columns) { this(columns, new ArrayList<>()); }

  public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items) {
    this.columns = columns;
    this.items = new ArrayList<>(items);
  }

  public ColumnInfo<Item, ?>[] getColumnInfos() { return columns; }

  public List<Item> getItems() { return items; }

  public void setItems(List<Item> items) {
    this.items = new ArrayList<>(items);
    fireTableDataChanged();
  }

  public Item getItem(int row) { return items.get(row); }

  public void addRow(Item item) {
    items.add(item);
    fireTableRowsInserted(items.size() - 1, items.size() - 1);
  }

  @Override public int getRowCount() { return items.size(); }
  @Override public int getColumnCount() { return columns.length; }
  @Override public String getColumnName(int column) { return columns[column].getName(); }
  @Override public Object getValueAt(int row, int column) { return columns[column].valueOf(items.get(row)); }
}
