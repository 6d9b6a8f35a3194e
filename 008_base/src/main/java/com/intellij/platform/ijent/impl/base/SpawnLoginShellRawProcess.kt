/*
 * Exposes GrpcIjentChildPosixProcess::create as a function value that starts a login-shell process
 * from a scope, stub and request.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.StartProcessRequest

internal val spawnLoginShellRawProcess: suspend (IjentScope, IjentGrpcGrpcKt.IjentGrpcCoroutineStub, StartProcessRequest) -> GrpcIjentChildPosixProcess =
  GrpcIjentChildPosixProcess::create
