// Stand-in for the rd framework's coroutine launch bound to a lifetime: the job is cancelled when the lifetime ends.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchJob

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun Lifetime.launch(context: CoroutineContext = EmptyCoroutineContext, action: suspend CoroutineScope.() -> Unit): Job {
  val job = GlobalScope.launchJob(Dispatchers.Default + context, block = action)
  onTermination { job.cancel() }
  return job
}
