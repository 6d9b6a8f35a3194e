// Stand-in for ktor's channel-to-stream bridge.
package io.ktor.utils.io.jvm.javaio

import io.ktor.utils.io.ByteReadChannel
import java.io.InputStream

fun ByteReadChannel.toInputStream(): InputStream = stream
