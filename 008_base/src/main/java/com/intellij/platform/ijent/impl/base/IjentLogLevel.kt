package com.intellij.platform.ijent.impl.base

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.ijent.IjentSession

/** The level the IDE logs the category at, as the agent's level. */
internal fun getIjentLogLevel(loggerName: String): IjentSession.LogLevel {
  val logger = Logger.getInstance(loggerName)
  return when {
    // Checked from the most verbose level down, so TRACE wins when both are enabled. Any other
    // setting maps to INFO.
    logger.isTraceEnabled -> IjentSession.LogLevel.TRACE
    logger.isDebugEnabled -> IjentSession.LogLevel.DEBUG
    else -> IjentSession.LogLevel.INFO
  }
}
