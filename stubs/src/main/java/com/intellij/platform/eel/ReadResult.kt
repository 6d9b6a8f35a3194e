// Stand-in for the host's eel API: whether a channel read reached the end of the stream.
package com.intellij.platform.eel

enum class ReadResult { EOF, NOT_EOF }
