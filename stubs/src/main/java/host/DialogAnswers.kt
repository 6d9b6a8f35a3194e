// Console host: keeps the command loop from taking the lines meant for a dialog that an action's background work opens.
package host

import java.util.concurrent.atomic.AtomicInteger

object DialogAnswers {
  val reading = AtomicInteger()
  @Volatile var lastRead = 0L

  /** After an action: waits while dialogs read their answers, until no field has been read for [quietMillis]. */
  fun settle(quietMillis: Long = 1000) {
    val start = System.currentTimeMillis()
    while (reading.get() > 0 || System.currentTimeMillis() - maxOf(start, lastRead) < quietMillis) Thread.sleep(50)
  }
}
