/*
 * All output goes through a single print method that the ANSI helpers build on. Lines end with a
 * carriage return and line feed, and colors reset after the text. NULL drops all output, while
 * wrap adapts a lambda.
 */
package com.intellij.docker.agent.progress

/** A terminal to write text to, with ANSI colors and cursor control. */
fun interface TtySink {
  fun print(text: String)

  fun ttyPrintln(text: String) = print(text + "\r\n")

  fun coloredTtyPrintln(text: String, color: Colors) = ttyPrintln(color.applyTo(text))

  fun ttyCursorShow(show: Boolean) = print(if (show) "\u001B[?25h" else "\u001B[?25l")

  fun ttyClearScreen() = print("\u001B[2J\u001B[H")

  enum class Colors(private val code: String) {
    RED("31"), GREEN("32"), ORANGE("33"), BLUE("34");

    fun applyTo(text: String): String = "\u001B[${code}m$text\u001B[0m"
  }

  companion object {
    @JvmField
    val NULL: TtySink = TtySink { }

    @JvmStatic
    fun wrap(printer: (String) -> Unit): TtySink = TtySink { printer(it) }
  }
}
