/*
 * Reassembles text that arrives in arbitrary chunks into whole lines, buffering the unterminated
 * tail until a later chunk ends it.
 */
package com.intellij.docker.agent.cli

class LinesCollector {
  private val lines = mutableListOf<String>()
  private var ongoingLine = StringBuilder()

  fun processChunk(chunk: String) {
    val linesInChunk = chunk.lines()

    if (linesInChunk.size == 1) {
      ongoingLine.append(linesInChunk[0])
    } else {
      val completedLine = ongoingLine.append(linesInChunk[0]).toString()
      lines.add(completedLine)
      lines.addAll(linesInChunk.subList(1, linesInChunk.size - 1))
      ongoingLine = StringBuilder(linesInChunk.last())
    }
  }

  /**
   * The buffered tail is always appended, even when empty.
   */
  fun lines() = lines + ongoingLine.toString()
}
