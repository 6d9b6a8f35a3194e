// Stand-in for the IDE platform's add/edit/remove table panel: rows of data with add, edit and remove buttons (on the
// console, a row per item and check boxes that act when chosen).
package com.intellij.ui;

import com.intellij.util.ui.StatusText;
import java.awt.BorderLayout;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import com.intellij.ui.table.JBTable;

public abstract class AddEditRemovePanel<T> extends JPanel {
  public abstract static class TableModel<T> {
    public abstract int getColumnCount();
    public abstract String getColumnName(int columnIndex);
    public abstract Object getField(T o, int columnIndex);
  }

  private final TableModel<T> model;
  private final List<T> data;
  /**
   * This table is never filled or shown, unlike the platform's panel, where it holds the rows.
   * Here each row is a label in the rows panel, and the empty text is never shown either.
   */
  private final JBTable table = new JBTable();
  private final StatusText emptyText = new StatusText();
  private final JPanel rows = new JPanel();

  protected AddEditRemovePanel(TableModel<T> model, List<T> data) {
    super(new BorderLayout());
    this.model = model;
    this.data = data;
    rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
    add(rows, BorderLayout.CENTER);
    rebuild();
  }

  protected abstract T addItem();
  protected abstract boolean removeItem(T o);
  protected abstract T editItem(T o);
  protected String getLabelText() { return null; }

  public List<T> getData() { return data; }
  public JBTable getTable() { return table; }
  public StatusText getEmptyText() { return emptyText; }

  protected void doAdd() {
    T item = addItem();
    if (item != null) { data.add(item); rebuild(); }
  }

  private void rebuild() {
    rows.removeAll();
    if (getLabelText() != null) rows.add(new JLabel(getLabelText()));
    for (int i = 0; i < data.size(); i++) {
      int row = i;
      StringBuilder text = new StringBuilder();
      for (int c = 0; c < model.getColumnCount(); c++) text.append(c == 0 ? "" : " | ").append(model.getColumnName(c)).append(": ").append(model.getField(data.get(row), c));
      rows.add(new JLabel(text.toString()));
      rows.add(button("Edit " + text, () -> {
        T edited = editItem(data.get(row));
        if (edited != null) { data.set(row, edited); rebuild(); }
      }));
      rows.add(button("Remove " + text, () -> {
        if (removeItem(data.get(row))) { data.remove(row); rebuild(); }
      }));
    }
    rows.add(button("Add", this::doAdd));
    rows.revalidate();
  }

  private static JCheckBox button(String text, Runnable action) {
    JCheckBox button = new JCheckBox(text) {
      // Never selected, so each check box acts as a push button for its add, edit or remove
      // action.
      @Override public boolean isSelected() { return false; }
    };
    button.addActionListener(e -> action.run());
    return button;
  }
}
