package com.intellij.docker.settings;

import com.intellij.remoteServer.util.Column;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A table of items (port bindings, volumes, environment variables, path mappings) with add, edit and remove. An item
 * is edited in a dialog on a clone, which replaces it only when the dialog is confirmed, so the items given to
 * {@link #setItems} stay untouched until then.
 */
public abstract class TableWithCardEditor<T, C extends Column<T>> {
  private final C[] myColumns;
  private final List<T> myItems = new ArrayList<>();
  private final JPanel myPanel = new JPanel();
  private boolean myShowGrid = true;

  protected TableWithCardEditor(C[] columns) {
    myColumns = columns;
    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    // Built once here so the header and the Add button show before any items are set.
    rebuild();
  }

  protected abstract T createItem();

  protected abstract T cloneItem(T item);

  /** Shows the item's dialog; true when it was confirmed (the item then holds the edited values). */
  protected abstract boolean showDialogAndGetResult(T item);

  protected boolean isEditable(int row) {
    return true;
  }

  public JComponent getPanel() {
    return myPanel;
  }

  public List<T> getItems() {
    // A copy, so callers cannot change the table's list through it, and later edits do not show in
    // it.
    return List.copyOf(myItems);
  }

  public void setItems(List<? extends T> items) {
    myItems.clear();
    // The given items are copied in; the caller's list is not kept.
    myItems.addAll(items);
    rebuild();
  }

  public void setShowGrid(boolean showGrid) {
    // Takes effect only at the next rebuild, after setItems or an add, edit or remove.
    myShowGrid = showGrid;
  }

  private void add() {
    T item = createItem();
    if (showDialogAndGetResult(item)) {
      // The new item is added only on confirm; when the dialog is cancelled it is dropped.
      myItems.add(item);
      rebuild();
    }
  }

  private void edit(int row) {
    // Works on a clone, so a cancelled dialog leaves the row untouched.
    T item = cloneItem(myItems.get(row));
    if (showDialogAndGetResult(item)) {
      myItems.set(row, item);
      rebuild();
    }
  }

  private void remove(int row) {
    myItems.remove(row);
    rebuild();
  }

  private String rowText(T item) {
    // For example, values "8080" and "80" show as "8080 | 80" with the grid and "8080  80"
    // without; a null value shows as "null".
    return Stream.of(myColumns).map(c -> String.valueOf(c.getColumnValue(item))).collect(Collectors.joining(myShowGrid ? " | " : "  "));
  }

  /** A row per item with its edit and remove buttons, then the add button. */
  private void rebuild() {
    myPanel.removeAll();
    myPanel.add(new JLabel(Stream.of(myColumns).map(Column::getName).collect(Collectors.joining(myShowGrid ? " | " : "  "))));
    for (int i = 0; i < myItems.size(); i++) {
      int row = i;
      String text = rowText(myItems.get(row));
      myPanel.add(new JLabel(text));
      // Rows that are not editable get only a remove button.
      if (isEditable(row)) myPanel.add(button("Edit " + text, () -> edit(row)));
      myPanel.add(button("Remove " + text, () -> remove(row)));
    }
    myPanel.add(button("Add", this::add));
    myPanel.revalidate();
  }

  private static JCheckBox button(String text, Runnable action) {
    // A check box that never reports itself selected works as a push button, and still fires its
    // action on each click.
    JCheckBox button = new JCheckBox(text) {
      @Override
      public boolean isSelected() {
        return false;
      }
    };
    button.addActionListener(e -> action.run());
    return button;
  }
}
