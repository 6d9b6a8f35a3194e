// Stand-in for the host's ijent API: the scope under which agent sessions get their own scopes, and the calling dispatcher.
package com.intellij.platform.ijent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.coroutineContext

class ParentOfIjentScopes(val s: CoroutineScope)

suspend fun currentCoroutineDispatcher(): CoroutineDispatcher = coroutineContext[CoroutineDispatcher] ?: Dispatchers.Default
