package com.intellij.platform.ijent.impl.base.transport

import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.base.IjentSpecialRequestProcessor
import io.grpc.CallOptions
import io.grpc.ClientCall
import io.grpc.ManagedChannel
import io.grpc.MethodDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The connections to one agent in the multi-connection mode. It starts with the connection the agent was started
 * with; calls are spread over all of them.
 */
internal class IjentTransportCoordinator(
  private val ijentProcessScope: IjentScope,
  initialChannel: ManagedChannel,
) {
  private val channels = CopyOnWriteArrayList(listOf(initialChannel))
  private val next = AtomicInteger()

  /** Special requests go over gRPC in this mode. */
  val specialRequestProcessor: IjentSpecialRequestProcessor? = null

  fun pick(): ManagedChannel {
    val all = channels
    check(all.isNotEmpty()) { "The connections to IJent are closed" }
    // floorMod keeps the index non-negative after the counter overflows. For example, a counter of
    // Int.MIN_VALUE over 3 channels gives index 1.
    return all[Math.floorMod(next.getAndIncrement(), all.size)]
  }

  fun close() {
    // The list is copied before clearing, so every channel is shut down; after that, pick throws.
    val all = channels.toList()
    channels.clear()
    for (channel in all) channel.shutdownNow()
  }

  fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
    val deadline = System.nanoTime() + unit.toNanos(timeout)
    // One deadline is shared by all channels, not one per channel. With no channels left, the
    // result is true at once.
    return channels.all { it.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) }
  }

  fun isClosed(): Boolean = channels.isEmpty()
}

/** A channel whose every call goes to the next connection of the coordinator. */
internal class LoadBalancedManagedChannel(private val coordinator: IjentTransportCoordinator) : ManagedChannel() {
  override fun <RequestT, ResponseT> newCall(method: MethodDescriptor<RequestT, ResponseT>, callOptions: CallOptions): ClientCall<RequestT, ResponseT> =
    coordinator.pick().newCall(method, callOptions)

  override fun authority(): String = "ijent"

  /**
   * shutdown and shutdownNow both close every connection immediately.
   */
  override fun shutdown(): ManagedChannel = apply { coordinator.close() }
  override fun shutdownNow(): ManagedChannel = apply { coordinator.close() }
  override fun isShutdown(): Boolean = coordinator.isClosed()
  /**
   * Terminated means the same as shut down here.
   */
  override fun isTerminated(): Boolean = coordinator.isClosed()
  override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = coordinator.awaitTermination(timeout, unit)
}
