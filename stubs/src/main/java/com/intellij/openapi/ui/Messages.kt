// Stand-in for the IDE platform's message boxes: the console host prints them and reads the answer from the
// console (host.ConsoleIO).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.util.ui.EmptyIcon
import host.ConsoleIO
import java.awt.Component
import javax.swing.Icon

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  /**
   * Each icon here is the same empty 16-pixel icon, unlike the platform's distinct warning, error,
   * information and question icons.
   */
  @JvmStatic fun getWarningIcon(): Icon = EmptyIcon.ICON_16
  @JvmStatic fun getErrorIcon(): Icon = EmptyIcon.ICON_16
  @JvmStatic fun getInformationIcon(): Icon = EmptyIcon.ICON_16
  @JvmStatic fun getQuestionIcon(): Icon = EmptyIcon.ICON_16

  private fun show(kind: String, title: String?, message: String) {
    ConsoleIO.out.println("[$kind] ${if (title.isNullOrEmpty()) "" else "$title: "}$message")
  }

  @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) = show("error", title, message)
  @JvmStatic fun showErrorDialog(component: Component?, message: String, title: String) = show("error", title, message)
  @JvmStatic fun showErrorDialog(message: String, title: String) = show("error", title, message)
  @JvmStatic fun showWarningDialog(project: Project?, message: String, title: String) = show("warning", title, message)
  @JvmStatic fun showInfoMessage(project: Project?, message: String, title: String) = show("info", title, message)
  @JvmStatic fun showInfoMessage(message: String, title: String) = show("info", title, message)

  /** YES or NO; anything but an answer starting with y is NO. */
  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int = askYesNo(title, message)

  /**
   * The yesText and noText are ignored and the answer is typed as y or n, while the platform shows
   * them as the button labels.
   */
  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int = askYesNo(title, message)

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    if (askYesNo(title, message) == YES) OK else CANCEL

  internal fun askYesNo(title: String?, message: String): Int {
    show("question", title, message)
    val answer = ConsoleIO.ask("(y/n): ") ?: return NO
    return if (answer.startsWith("y", ignoreCase = true)) YES else NO
  }

  /** The typed text, checked by the validator (asked again while it refuses), or null when cancelled. */
  @JvmStatic
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? =
    askInput(title, message, initialValue, validator)

  @JvmStatic
  fun showInputDialog(message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? =
    askInput(title, message, initialValue, validator)

  @JvmStatic
  fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?): String? = askInput(title, message, null, null)

  /** The index of the chosen option (by number; empty takes the default), or -1 when cancelled. */
  @JvmStatic
  fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
    show("question", title, message)
    options.forEachIndexed { i, option -> ConsoleIO.out.println("  ${i + 1}. $option") }
    val answer = ConsoleIO.ask("choose [${defaultOptionIndex + 1}]: ") ?: return -1
    if (answer.isEmpty()) return defaultOptionIndex
    return answer.toIntOrNull()?.minus(1)?.takeIf { it in options.indices } ?: -1
  }

  private fun askInput(title: String?, message: String, initialValue: String?, validator: InputValidator?): String? {
    show("input", title, message)
    while (true) {
      val answer = ConsoleIO.ask("${if (initialValue.isNullOrEmpty()) "" else "[$initialValue] "}(or cancel): ") ?: return null
      if (answer == "cancel") return null
      val value = answer.ifEmpty { initialValue ?: "" }
      if (validator == null || validator.canClose(value)) return value
      ConsoleIO.out.println("Error: invalid value '$value'")
    }
  }
}

/** Stand-in for the IDE platform's message dialog builder (yes/no questions on the console). */
object MessageDialogBuilder {
  @JvmStatic
  fun yesNo(title: String, message: String): YesNo = YesNo(title, message)

  class YesNo internal constructor(private val title: String, private val message: String) {
    // These builder calls ignore their argument here, while the platform uses them for the button
    // texts, the icon, the warning look and the do-not-ask checkbox.
    fun yesText(text: String): YesNo = this
    fun noText(text: String): YesNo = this
    fun icon(icon: Icon?): YesNo = this
    fun ask(project: Project?): Boolean = Messages.askYesNo(title, message) == Messages.YES
    fun ask(component: Component?): Boolean = Messages.askYesNo(title, message) == Messages.YES
    fun guessWindowAndAsk(): Boolean = Messages.askYesNo(title, message) == Messages.YES
    fun asWarning(): YesNo = this
    fun doNotAsk(option: DoNotAskOption?): YesNo = this
  }
}
