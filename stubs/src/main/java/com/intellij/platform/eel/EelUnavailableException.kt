// Stand-in for the host's eel API: the machine behind a descriptor cannot be reached.
package com.intellij.platform.eel

import java.io.IOException

open class EelUnavailableException(message: String, cause: Throwable? = null) : IOException(message, cause)
