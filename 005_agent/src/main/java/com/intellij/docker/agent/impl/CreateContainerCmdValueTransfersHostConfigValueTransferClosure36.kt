/*
 * Presents HostConfigValueTransfer.getPortBindingsArray, bound to one receiver, as a one-argument
 * Kotlin function from HostConfig to a PortBinding array, so it can be passed wherever a Function1
 * of that shape is expected.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.PortBinding
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to HostConfigValueTransfer::getPortBindingsArray
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CreateContainerCmdValueTransfersHostConfigValueTransferClosure36(boundReceiver: Any?) : FunctionReferenceImpl(1, boundReceiver, CreateContainerCmdValueTransfers.HostConfigValueTransfer::class.java, "getPortBindingsArray", "getPortBindingsArray(Lcom/github/dockerjava/api/model/HostConfig;)[Lcom/github/dockerjava/api/model/PortBinding;", 0), Function1<HostConfig, Array<out PortBinding?>> {
  /**
   * Casts the stored receiver back to HostConfigValueTransfer; a receiver of any other type fails
   * here with ClassCastException.
   */
  override fun invoke(hostConfig: HostConfig): Array<out PortBinding?> {
    return (this.receiver as CreateContainerCmdValueTransfers.HostConfigValueTransfer).getPortBindingsArray(hostConfig)
  }
}
