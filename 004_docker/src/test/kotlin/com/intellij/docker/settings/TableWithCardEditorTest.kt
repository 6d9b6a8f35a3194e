/*
 * Exercises TableWithCardEditor with a one-column table of mutable path rows, where the edit
 * dialog is replaced by a queue of scripted answers. The editor's panel exposes its actions as
 * check boxes labelled by action and row, and the click helper finds one by its text and presses
 * it.
 */
package com.intellij.docker.settings

import com.intellij.remoteServer.util.Column
import javax.swing.JCheckBox
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** A2/C6: a table row is edited on a clone that replaces it only when its dialog is confirmed; add and remove. */
class TableWithCardEditorTest {
  private class Mapping(var path: String)

  private class PathColumn : Column<Mapping>("Path") {
    override fun getColumnValue(row: Mapping): Any = row.path
  }

  private class Editor(val answers: ArrayDeque<String?>) : TableWithCardEditor<Mapping, PathColumn>(arrayOf(PathColumn())) {
    override fun createItem() = Mapping("")
    override fun cloneItem(item: Mapping) = Mapping(item.path)
    override fun showDialogAndGetResult(item: Mapping): Boolean {
      // Each dialog call takes the next answer in order: null cancels, and any other text is
      // written into the item and confirms.
      val answer = answers.removeFirst() ?: return false
      item.path = answer
      return true
    }
  }

  private fun Editor.click(text: String) =
    panel.components.filterIsInstance<JCheckBox>().first { it.text == text }.doClick()

  @Test
  fun `rows are replaced only by confirmed edits`() {
    val original = Mapping("/a")
    // The answers line up with the clicks below: cancel the first edit, confirm /b on the second,
    // then give /c to the added row.
    val editor = Editor(ArrayDeque(listOf(null, "/b", "/c")))
    editor.setItems(listOf(original))
    editor.click("Edit /a")
    assertSame(original, editor.getItems().single())
    editor.click("Edit /a")
    assertEquals("/a", original.path)
    assertEquals("/b", editor.getItems().single().path)
    editor.click("Add")
    assertEquals(listOf("/b", "/c"), editor.getItems().map { it.path })
    editor.click("Remove /b")
    assertEquals(listOf("/c"), editor.getItems().map { it.path })
  }
}
