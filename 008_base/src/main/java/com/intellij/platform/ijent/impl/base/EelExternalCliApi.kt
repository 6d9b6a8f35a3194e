package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi

/** Creating files that, when run on the agent's machine, are served by the IDE. */
internal interface EelExternalCliApi {
  /**
   * Callers may get the same entrypoint for the same exact name, as with
   * ExternalCliCacheDecorator.
   */
  suspend fun createExternalCli(options: EelExecApi.ExternalCliOptions): EelExecApi.ExternalCliEntrypoint
}
