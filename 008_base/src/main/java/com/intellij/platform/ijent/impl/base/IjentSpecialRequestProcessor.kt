package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.IjentScope
import java.nio.ByteBuffer

/** Serves requests that go beside the gRPC connection. */
internal interface IjentSpecialRequestProcessor

/** The legacy form: requests are read from and answered on a second socket to the agent. */
internal class LegacyIjentSpecialRequestProcessor(
  val scope: IjentScope,
  val readCompletely: suspend (ByteBuffer) -> Unit,
  val writeCompletely: suspend (ByteBuffer) -> Unit,
) : IjentSpecialRequestProcessor
