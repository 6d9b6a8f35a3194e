// Part of the console host (a stand-in for the IDE platform): an editor on a project file (a document, one caret,
// inlays) and the PSI file that completion sees. Nothing is drawn; EditorCommands prints the editor's state.
package host

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Job

class HostEditor(private val project: Project, val file: VirtualFile, private val document: DocumentImpl) : UserDataHolderBase(), Editor, Disposable {
  private var disposed = false
  private var caretOffset = 0
  val inlays = CopyOnWriteArrayList<HostInlay<*>>()
  /** Background jobs the editor's users stored on it: the host waits for them after each command. */
  val jobs = CopyOnWriteArrayList<Job>()
  private val component = JPanel()
  private val caret = object : Caret {
    override fun getOffset(): Int = caretOffset
    override fun moveToOffset(offset: Int) {
      caretOffset = offset.coerceIn(0, document.textLength)
    }
  }
  private val listener = DocumentImpl.ChangeListener { offset, oldLength, newLength ->
    fun moved(o: Int) = if (o >= offset + oldLength) o + newLength - oldLength else if (o > offset) offset + newLength else o
    caretOffset = moved(caretOffset)
    inlays.forEach { it.offsetValue = moved(it.offsetValue) }
  }

  init {
    document.listeners += listener
  }

  override fun getProject(): Project = project
  override fun isDisposed(): Boolean = disposed
  override fun getDocument(): Document = document
  /**
   * There is only ever one caret, unlike the platform's caret model, which can hold several
   * carets.
   */
  override fun getCaretModel(): CaretModel = CaretModel { caret }
  override fun getInlayModel(): InlayModel = object : InlayModel {
    override fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T> =
      HostInlay(this@HostEditor, offset, properties, renderer).also { inlays += it }
  }
  /**
   * The visible area is always a fixed 1200 by 800 rectangle at the origin, unlike a platform
   * editor, which reports its actual viewport as it scrolls.
   */
  override fun getScrollingModel(): ScrollingModel = ScrollingModel { Rectangle(0, 0, 1200, 800) }
  override fun getColorsScheme(): EditorColorsScheme = object : EditorColorsScheme {}
  override fun getContentComponent(): JComponent = component
  override fun offsetToXY(offset: Int): Point {
    val line = document.getLineNumber(offset)
    return Point((offset - document.getLineStartOffset(line)) * 8, line * 16)
  }

  override fun <T> putUserData(key: Key<T>, value: T?) {
    super.putUserData(key, value)
    if (value is Job) jobs += value
  }

  override fun dispose() {
    disposed = true
    document.listeners -= listener
  }
}

class HostInlay<T : EditorCustomElementRenderer>(private val editor: HostEditor, var offsetValue: Int, private val properties: InlayProperties,
                                                  private val renderer: T) : Inlay<T> {
  override fun isValid(): Boolean = !Disposer.isDisposed(this)
  override fun getOffset(): Int = offsetValue
  override fun getRenderer(): T = renderer
  override fun getProperties(): InlayProperties = properties
  override fun dispose() {
    editor.inlays -= this
  }
}

class HostPsiFile(private val project: Project, private val file: VirtualFile, private val document: Document) : UserDataHolderBase(), PsiFile {
  override fun getProject(): Project = project
  override fun getContainingFile(): PsiFile = this
  override fun getText(): String = document.text
  override fun getVirtualFile(): VirtualFile = file
  override fun getName(): String = file.name
  override fun findElementAt(offset: Int): PsiElement? = DockerfileImageName.at(this, document.text, offset)
}
