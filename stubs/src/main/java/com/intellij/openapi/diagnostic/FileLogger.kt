// Stand-in for the IDE platform's file-level logger: named after the class of the calling file.
package com.intellij.openapi.diagnostic

fun fileLogger(): Logger =
  Logger.getInstance(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass)
