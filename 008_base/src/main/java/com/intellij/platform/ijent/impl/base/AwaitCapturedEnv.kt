/*
 * Suspends until the login shell's captured environment is ready, then returns it.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi

internal suspend fun readEnvVarsFromLoginShell(loginShellHandle: EelExecApi.LoginShellHandle) = loginShellHandle.capturedEnv.await()
