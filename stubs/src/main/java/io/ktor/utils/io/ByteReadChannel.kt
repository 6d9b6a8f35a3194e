// Stand-in for ktor's byte channel: here a blocking input stream.
package io.ktor.utils.io

import java.io.InputStream

class ByteReadChannel(internal val stream: InputStream)
