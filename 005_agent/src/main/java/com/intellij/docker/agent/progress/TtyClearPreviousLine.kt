package com.intellij.docker.agent.progress

/** Moves the cursor up one line and erases it, so the next line replaces the previous one. */
fun ttyClearPreviousLine(sink: TtySink) = sink.print("\u001B[1A\u001B[2K\r")
