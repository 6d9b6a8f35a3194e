// Stand-in for the IDE platform's ValidatingTableEditor: a table of items with add and remove. On the console each
// editable cell is a labelled text field ("<column> <row>"), one more row of fields adds an item when filled, a row
// whose fields are all emptied is removed; validate's messages for the rows kept are printed.
package com.intellij.util.ui;

import host.ConsoleIO;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class ValidatingTableEditor<Item> {
  private final JPanel contentPane = new JPanel();
  private final StatusText emptyText = new StatusText();
  private boolean showGrid = true;
  private ColumnInfo<Item, ?>[] columns;
  private List<Item> rows = new ArrayList<>();
  private final List<List<JTextField>> fields = new ArrayList<>();

  protected ValidatingTableEditor() { contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS)); }

  protected abstract Item cloneOf(Item item);

  protected abstract Item createItem();

  protected abstract String validate(Item item);

  public boolean getShowGrid() { return showGrid; }
  public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }
  public StatusText getEmptyText() { return emptyText; }
  public JComponent getContentPane() { return contentPane; }

  @SuppressWarnings("unchecked")
  public void setModel(ColumnInfo[] columns, List<Item> items) {
    this.columns = columns;
    rows = new ArrayList<>(items);
    contentPane.removeAll();
    fields.clear();
    // The empty text is read once, so changing it after setModel shows nothing new; the platform's
    // table paints it live.
    if (rows.isEmpty()) contentPane.add(new JLabel(emptyText.getText()));
    for (int i = 0; i <= rows.size(); i++) {
      List<JTextField> row = new ArrayList<>();
      for (ColumnInfo<Item, ?> column : columns) {
        Item item = i < rows.size() ? rows.get(i) : null;
        if (item != null && !column.isCellEditable(item)) continue;
        contentPane.add(new JLabel(column.getName() + " " + (item == null ? "(new)" : String.valueOf(i + 1)) + ":"));
        JTextField field = new JTextField(item == null ? "" : String.valueOf(column.valueOf(item)));
        contentPane.add(field);
        row.add(field);
      }
      fields.add(row);
    }
  }

  /** The rows as edited: emptied rows left out, a filled new row added. */
  @SuppressWarnings("unchecked")
  public List<Item> getItems() {
    List<Item> result = new ArrayList<>();
    for (int i = 0; i < fields.size(); i++) {
      List<JTextField> row = fields.get(i);
      if (row.isEmpty() || row.stream().allMatch(f -> f.getText().isBlank())) continue;
      Item item = i < rows.size() ? rows.get(i) : createItem();
      int f = 0;
      for (ColumnInfo<Item, ?> column : columns) {
        if (i < rows.size() && !column.isCellEditable(item)) continue;
        ((ColumnInfo<Item, Object>)column).setValue(item, row.get(f++).getText());
      }
      String message = validate(item);
      if (message != null) ConsoleIO.INSTANCE.getOut().println("Row " + (i + 1) + ": " + message);
      result.add(item);
    }
    return result;
  }
}
