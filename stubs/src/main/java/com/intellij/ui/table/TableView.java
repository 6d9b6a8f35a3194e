// Stand-in for the IDE platform's TableView: a sortable table of the items of a ListTableModel.
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;
import java.util.Collection;
import java.util.List;

/**
 * Table over a ListTableModel, auto-sorted by Swing; selection calls convert between view and
 * model rows.
 */
public class TableView<Item> extends JBTable {
  public TableView(ListTableModel<Item> model) {
    super(model);
    setAutoCreateRowSorter(true);
  }

  @SuppressWarnings("unchecked")
  public ListTableModel<Item> getListTableModel() { return (ListTableModel<Item>)getModel(); }

  public List<Item> getItems() { return getListTableModel().getItems(); }

  public Item getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
  }

  public void setSelection(Collection<? extends Item> selection) {
    clearSelection();
    List<Item> items = getItems();
    for (Item item : selection) {
      int index = items.indexOf(item);
      if (index >= 0) {
        int row = convertRowIndexToView(index);
        addRowSelectionInterval(row, row);
      }
    }
  }
}
