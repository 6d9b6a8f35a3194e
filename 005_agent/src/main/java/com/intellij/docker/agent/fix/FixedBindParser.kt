package com.intellij.docker.agent.fix

import com.github.dockerjava.api.model.Bind

/**
 * Parses a bind string like docker-java does, but also accepts a third part that is a bracketed,
 * comma-separated list ("/host:/ctr:[rw,z]"): that part is dropped.
 */
object FixedBindParser {
  fun parse(text: String): Bind =
    try {
      Bind.parse(text)
    }
    catch (e: IllegalArgumentException) {
      // Only a bracketed list that ends the text is cut off; any other malformed bind throws
      // docker-java's original error.
      val bracketed = text.lastIndexOf(":[")
      if (bracketed < 0 || !text.endsWith("]")) throw e
      Bind.parse(text.substring(0, bracketed))
    }
}
