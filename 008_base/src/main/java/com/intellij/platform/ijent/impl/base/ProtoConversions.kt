package com.intellij.platform.ijent.impl.base

import com.google.protobuf.ByteString
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.impl.proto.Path
import com.intellij.platform.ijent.impl.proto.path

internal fun EelPath.asProtoPath(): Path = path { path = this@asProtoPath.toString() }

internal val ByteString.size: Int get() = size()

/**
 * This is a linear scan that returns -1 when the byte is absent, including for an empty
 * ByteString.
 */
internal fun ByteString.indexOf(byte: Byte): Int {
  for (i in 0 until size()) if (byteAt(i) == byte) return i
  return -1
}

/** Printable ASCII stays as it is, any other byte becomes \xNN. */
internal fun ByteArray.escape(): String = joinToString("") { b ->
  val c = b.toInt() and 0xff
  // The backslash is escaped too, so the output reads back unambiguously: bytes 0x41 0x5c 0x0a
  // give A\x5c\x0a.
  if (c in 0x20..0x7e && c != '\\'.code) c.toChar().toString() else "\\x%02x".format(c)
}
