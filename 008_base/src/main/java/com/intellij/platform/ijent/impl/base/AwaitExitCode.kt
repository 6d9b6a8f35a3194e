/*
 * Suspends until the login shell's process exits, then returns its exit code.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi

internal suspend fun awaitExitCode(loginShellHandle: EelExecApi.LoginShellHandle) = loginShellHandle.process.exitCode.await()
