package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUserWindowsInfo
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.fs.IjentFileSystemWindowsApi
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt

/** The file system of a Windows agent: a Windows-only piece, with no calls here. */
internal class GrpcIjentFileSystemWindowsApi(
  coroutineScope: IjentScope,
  val user: EelUserWindowsInfo,
  ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  val descriptor: EelDescriptor,
  specialRequestProcessor: IjentSpecialRequestProcessor?,
) : IjentFileSystemWindowsApi
