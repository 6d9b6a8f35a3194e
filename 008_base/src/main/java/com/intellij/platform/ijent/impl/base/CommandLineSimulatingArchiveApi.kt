package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelArchiveApi
import com.intellij.platform.eel.EelExecApi

/** Archive operations done by running archivers through [exec]; no operation is called here. */
internal class CommandLineSimulatingArchiveApi(private val exec: EelExecApi) : EelArchiveApi
