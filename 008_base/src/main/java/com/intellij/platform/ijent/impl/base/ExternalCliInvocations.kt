package com.intellij.platform.ijent.impl.base

import com.google.protobuf.ByteString
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.utils.EelOutputChannel
import com.intellij.platform.ijent.impl.proto.CreateExternalCliResponse
import com.intellij.platform.ijent.impl.proto.ExternalCliInput
import com.intellij.platform.ijent.impl.proto.ExternalCliLaunch
import com.intellij.platform.ijent.impl.proto.ExternalCliOutput
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.externalCliOutput
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Every `launch` message after the head is one run of the external CLI, attached to the IDE as a process. */
internal class ExternalCliInvocationsFlow(
  private val responses: Flow<CreateExternalCliResponse>,
  private val coroutineScope: CoroutineScope,
  private val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  private val descriptor: EelDescriptor,
) : Flow<GrpcIjentExecApiDelegate.GrpcIjentExternalCliProcess> {
  override suspend fun collect(collector: FlowCollector<GrpcIjentExecApiDelegate.GrpcIjentExternalCliProcess>) {
    responses.collect { response ->
      check(response.messageCase == CreateExternalCliResponse.MessageCase.LAUNCH) { "Only launches may follow the head, got ${response.messageCase}" }
      // Each run is attached in [coroutineScope], not the collector's scope.
      collector.emit(GrpcIjentExecApiDelegate.GrpcIjentExternalCliEntrypoint.attachToProcess(coroutineScope, ijentStub, descriptor, response.launch))
    }
  }
}

/**
 * What the IDE answers to one run: the launch it belongs to first, then its stdout and stderr as the processor writes
 * them, and the exit code last, once the processor has exited and the written output is sent.
 */
internal suspend fun ProducerScope<ExternalCliOutput>.forwardExternalCliMessages(
  exitHandle: CompletableDeferred<Int>,
  stdoutChannel: Channel<ByteString>,
  stderrChannel: Channel<ByteString>,
  launchData: ExternalCliLaunch,
) {
  // The launch id goes first so the agent can match this stream to its run.
  send(externalCliOutput { launchId = launchData.launchId })
  // This block returns only after both forwarders finish. They finish once the channels are closed
  // and drained, so every chunk precedes the exit code.
  coroutineScope {
    launch { for (chunk in stdoutChannel) send(externalCliOutput { stdout = chunk }) }
    launch { for (chunk in stderrChannel) send(externalCliOutput { stderr = chunk }) }
    exitHandle.await()
    // Closing still lets the loops above deliver chunks already buffered.
    stdoutChannel.close()
    stderrChannel.close()
  }
  // The deferred has already completed here, so this returns at once.
  send(externalCliOutput { exitCode = exitHandle.await() })
}

/** Sends the run's output to the agent and writes what the run reads from its stdin to [stdin]. */
internal suspend fun forwardProcessMessages(
  coroutineScope: CoroutineScope,
  ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  messages: Flow<ExternalCliOutput>,
  stdin: EelOutputChannel,
) {
  try {
    ijentStub.externalCliProcess(messages).collect {
      when (it.inputCase) {
        ExternalCliInput.InputCase.STDIN -> stdin.send(it.stdin.asReadOnlyByteBuffer())
        // The finally block closes stdin again, so it is closed however the stream ends.
        ExternalCliInput.InputCase.STDIN_CLOSED -> stdin.close(null)
        else -> error("Unexpected input of an external CLI run: ${it.inputCase}")
      }
    }
  }
  finally {
    stdin.close(null)
  }
}

/** After the invocations are consumed, the CLI file is removed from the agent's machine. */
internal suspend fun consumeInvocationsCleanup(entrypoint: GrpcIjentExecApiDelegate.GrpcIjentExternalCliEntrypoint) {
  // Removes the CLI file from the agent's machine.
  entrypoint.delete()
}
