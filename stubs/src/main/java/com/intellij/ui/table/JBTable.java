// Stand-in for the IDE platform's table: a plain Swing table.
package com.intellij.ui.table;

import javax.swing.JTable;

public class JBTable extends JTable {
  public JBTable() {}
  public JBTable(javax.swing.table.TableModel model) { super(model); }
  private boolean showColumns = true;

  /**
   * Only stores the flag; the header stays shown, unlike the platform table.
   */
  public void setShowColumns(boolean showColumns) { this.showColumns = showColumns; }
  public boolean isShowColumns() { return showColumns; }
}
