// Stand-in for the rd framework's coroutine launch bound to a lifetime: the job is cancelled when the lifetime ends.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchJob

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun Lifetime.launch(block: suspend CoroutineScope.() -> Unit): Job {
  val job = GlobalScope.launchJob(Dispatchers.Default, block = block)
  onTermination { job.cancel() }
  return job
}
