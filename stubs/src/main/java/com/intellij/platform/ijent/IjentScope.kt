// Stand-in for the host's ijent API: the coroutine scope of an agent process, and naming its children.
package com.intellij.platform.ijent

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

class IjentScope(val s: CoroutineScope)

fun CoroutineScope.coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName((coroutineContext[CoroutineName]?.name?.let { "$it > " } ?: "") + name)
