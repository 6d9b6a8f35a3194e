package com.intellij.docker.ui.utils

import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import org.jetbrains.annotations.Nls

/** The columns of a table view made by [createTableView]: a title, the text shown for an item, how items sort. */
class TableViewColumns<T> internal constructor() {
  /**
   * Every column shows its item as a String.
   */
  internal val columns = mutableListOf<ColumnInfo<T, String>>()

  fun column(@Nls title: String, valueOf: (T) -> String?, comparator: Comparator<T>? = null) {
    columns += object : ColumnInfo<T, String>(title) {
      override fun valueOf(item: T): String? = valueOf(item)
      // A null comparator leaves the column without sorting.
      override fun getComparator(): Comparator<T>? = comparator
    }
  }
}

/** A table view of items with the columns [init] declares, in that order. */
fun <T> createTableView(init: TableViewColumns<T>.() -> Unit): TableView<T> {
  val columns = TableViewColumns<T>().apply(init).columns
  // The table starts with no items; they are set on its model later.
  return TableView(ListTableModel(columns.toTypedArray<ColumnInfo<T, *>>(), emptyList()))
}
