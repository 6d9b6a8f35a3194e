// Stand-in for the host platform's stream copy off the calling thread.
package com.intellij.util.io

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream

suspend fun InputStream.copyToAsync(out: OutputStream): Long = withContext(Dispatchers.IO) { copyTo(out) }
