/*
 * Value holders for the agent process's details and its process id; being data classes, they
 * compare by field values.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelApi
import com.intellij.platform.ijent.IjentProcessInfo

internal data class IjentProcessInfoImpl(
  override val architecture: String,
  override val pid: EelApi.Pid,
  override val version: String,
  override val remoteBinaryPath: String,
) : IjentProcessInfo

internal data class PidImpl(override val value: Long) : EelApi.Pid
