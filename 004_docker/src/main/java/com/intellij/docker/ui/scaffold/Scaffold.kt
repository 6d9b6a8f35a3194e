package com.intellij.docker.ui.scaffold

import com.intellij.ui.SimpleTextAttributes
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * The layout of a dashboard: segments one under another, built by [init]. A segment holds lines of text fragments
 * (with icons and links) and action buttons; a list segment adds a row per element of its model, drawn by its cell
 * renderer. [refresh] draws everything again from the current state.
 */
class Scaffold(init: Scaffold.() -> Unit) : ScaffoldSegments() {
  /**
   * Every drawing empties and refills this one panel, so [component] stays the same object for
   * callers.
   */
  private val myPanel = verticalPanel()

  val component: JComponent
    get() = myPanel

  init {
    // The segments must exist before the first drawing, so the builder runs before [refresh].
    init()
    refresh()
  }

  fun refresh() {
    // Old views are dropped first; without this each refresh would stack another copy of every
    // segment below the last one.
    myPanel.removeAll()
    render(myPanel)
    // Revalidate so the layout picks up the replaced children.
    myPanel.revalidate()
  }

  open class SimpleSegment {
    /** The builders of the segment's lines: each drawing builds its lines again, so they show the current state. */
    internal val fragments = mutableListOf<TextFragment.() -> Unit>()
    internal val buttons = mutableListOf<Button>()

    /**
     * The builder runs once now for the returned fragment, and is kept so that every drawing runs
     * it again.
     */
    fun textFragment(init: TextFragment.() -> Unit): TextFragment = TextFragment().apply(init).also { fragments += init }

    /** An action button of the segment; [isEnabled] is asked each time the segment is drawn. */
    internal class Button(val icon: Icon?, val text: String, val isEnabled: () -> Boolean, val perform: (JComponent) -> Unit)

    internal open fun render(): JComponent {
      val panel = verticalPanel()
      /**
       * A new TextFragment per builder on each drawing, so values the builder reads are those of
       * the moment.
       */
      fragments.forEach { panel.add(TextFragment().apply(it).render()) }
      if (buttons.isNotEmpty()) {
        val row = JPanel(FlowLayout(FlowLayout.LEFT))
        buttons.forEach { button ->
          row.add(JButton(button.text, button.icon).apply {
            toolTipText = button.text
            // Read once per drawing: the enabled state changes only on the next refresh.
            isEnabled = button.isEnabled()
            addActionListener { button.perform(this) }
          })
        }
        panel.add(row)
      }
      return panel
    }

    /** A line of text: an icon, then fragments; a fragment with a click handler is a link. */
    open class TextFragment {
      var icon: Icon? = null
      var toolTipText: String? = null
      private val myParts = mutableListOf<Triple<String, SimpleTextAttributes, Runnable?>>()

      fun append(text: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES, onClick: Runnable? = null) {
        myParts += Triple(text, attributes, onClick)
      }

      fun appendSpace() = append(" ")

      internal open fun render(): JComponent {
        val line = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        line.toolTipText = toolTipText
        icon?.let { line.add(JLabel(it)) }
        for ((text, _, onClick) in myParts) {
          line.add(if (onClick == null) JLabel(text) else JButton(text).apply { addActionListener { onClick.run() } })
        }
        return line
      }
    }

    companion object {
      @JvmField
      val EMPTY: SimpleSegment = SimpleSegment()
    }
  }

  /** A segment with a row per element of [model]; it is drawn again when the model changes. */
  class ListSegment<T>(private val model: ListModel<T>) : SimpleSegment() {
    /**
     * By default a row shows the element's toString().
     */
    var cellRenderer: ScaffoldCellRenderer<T>.(T) -> Unit = { append(it.toString()) }
      /**
       * The setter and [setCellRenderer] would compile to the same JVM method, so each has its own
       * JVM name.
       */
      @JvmName("assignCellRenderer") set

    /** The text copied for an element. */
    var copyDataProvider: ((T) -> String)? = null

    private var myListener: ListDataListener? = null

    @JvmName("setCellRendererFunction")
    fun setCellRenderer(renderer: ScaffoldCellRenderer<T>.(T) -> Unit) {
      cellRenderer = renderer
    }

    override fun render(): JComponent {
      val panel = super.render()
      val rows = verticalPanel()
      fun fill() {
        rows.removeAll()
        // An empty model leaves the rows panel empty; the segment's own lines and buttons are
        // still drawn.
        for (i in 0 until model.size) {
          val element = model.getElementAt(i)
          rows.add(ScaffoldCellRenderer<T>().apply { cellRenderer(element) }.render())
        }
        rows.revalidate()
      }
      fill()
      // Each drawing adds a new listener; removing the previous one first keeps a single fill per
      // model change and lets old rows panels go.
      myListener?.let { model.removeListDataListener(it) }
      myListener = object : ListDataListener {
        // Any change, whatever its interval, rebuilds all rows.
        override fun intervalAdded(e: ListDataEvent) = fill()
        override fun intervalRemoved(e: ListDataEvent) = fill()
        override fun contentsChanged(e: ListDataEvent) = fill()
      }.also { model.addListDataListener(it) }
      panel.add(rows)
      return panel
    }
  }

  /** Segments in a scroll pane. */
  class ScrollableSegment : SimpleSegment() {
    /**
     * An anonymous subclass, since ScaffoldSegments is abstract; it only collects the inner
     * segments.
     */
    private val mySegments = object : ScaffoldSegments() {}

    fun <T> segment(model: ListModel<T>, init: ListSegment<T>.() -> Unit): ListSegment<T> = mySegments.segment(model, init)

    override fun render(): JComponent {
      val panel = verticalPanel()
      mySegments.render(panel)
      // The inner segments scroll together as one panel.
      return JScrollPane(panel)
    }
  }
}

/** Builds segments in order. */
abstract class ScaffoldSegments {
  /**
   * The order of this list is the order segments are drawn, top to bottom.
   */
  internal val segments = mutableListOf<Scaffold.SimpleSegment>()

  fun segment(init: Scaffold.SimpleSegment.() -> Unit): Scaffold.SimpleSegment = Scaffold.SimpleSegment().apply(init).also { segments += it }

  fun <T> segment(model: ListModel<T>, init: Scaffold.ListSegment<T>.() -> Unit): Scaffold.ListSegment<T> =
    Scaffold.ListSegment(model).apply(init).also { segments += it }

  fun scrollableSegment(init: Scaffold.ScrollableSegment.() -> Unit): Scaffold.ScrollableSegment = Scaffold.ScrollableSegment().apply(init).also { segments += it }

  internal open fun render(panel: JPanel) = segments.forEach { panel.add(it.render()) }
}

/**
 * Children are stacked top to bottom, one per row.
 */
private fun verticalPanel(): JPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
