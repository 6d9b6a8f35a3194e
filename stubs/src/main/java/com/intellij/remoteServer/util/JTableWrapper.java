// Stand-in for the IDE platform's remote-servers table helper: shows rows in a table through its columns.
package com.intellij.remoteServer.util;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class JTableWrapper<T> {
  private final JTable table;
  private final Column<T>[] columns;
  private List<T> rows = new ArrayList<>();

  @SafeVarargs
  public JTableWrapper(JTable table, Column<T>... columns) {
    this.table = table;
    this.columns = columns;
    table.setModel(new AbstractTableModel() {
      @Override public int getRowCount() { return rows.size(); }
      @Override public int getColumnCount() { return JTableWrapper.this.columns.length; }
      @Override public String getColumnName(int column) { return JTableWrapper.this.columns[column].getName(); }
      @Override public Object getValueAt(int row, int column) { return JTableWrapper.this.columns[column].getColumnValue(rows.get(row)); }
    });
  }

  public List<T> getInputRows() { return rows; }

  public void setInputRows(List<T> rows) {
    this.rows = new ArrayList<>(rows);
    ((AbstractTableModel)table.getModel()).fireTableDataChanged();
  }
}
