/*
 * Holds a credentials copy and the stream callbacks for pulls and pushes.
 * ProgressReportingCallback turns engine items into steps on a progress callback. Its failed flag
 * lets at most one failure through, whether from an error item or a stream error, and lets
 * completion report success only when nothing failed. Pulls report success with no message, and
 * pushes report it with their qualified tag.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.AuthConfig
import com.github.dockerjava.api.model.PullResponseItem
import com.github.dockerjava.api.model.PushResponseItem
import com.github.dockerjava.api.model.ResponseItem
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate

/** A copy of the credentials that is sent with one pull or push. */
class AuthConfigEx(source: AuthConfig) : AuthConfig() {
  init {
    withUsername(source.username)
    withPassword(source.password)
    withEmail(source.email)
    withRegistryAddress(source.registryAddress)
    withAuth(source.auth)
    withIdentityToken(source.identitytoken)
    withRegistrytoken(source.registrytoken)
  }
}

/**
 * Reports each progress item as a step; the first error item fails the callback, otherwise the end
 * of the stream reports success.
 */
abstract class ProgressReportingCallback<T : ResponseItem>(private val callback: DockerAgentProgressCallback) :
  AgentResultCallbackTemplate<T>() {
  @Volatile private var failed = false

  protected abstract fun successMessage(): String?

  override fun onNext(item: T?) {
    item ?: return
    if (item.isErrorIndicated) {
      if (!failed) {
        failed = true
        // The message falls back from the error detail to the plain error and then to the item's
        // text, so it is never null.
        callback.failed(item.errorDetail?.message ?: item.error ?: item.toString())
      }
      return
    }
    val detail = item.progressDetail
    // Id "a1b2" with status "Downloading" gives "a1b2: Downloading"; if one is missing only the
    // other shows, and if both are missing the text is empty.
    val status = listOfNotNull(item.id, item.status).joinToString(": ")
    callback.step(status, detail?.current ?: 0L, detail?.total ?: 0L)
  }

  override fun onError(throwable: Throwable) {
    if (!failed) {
      failed = true
      callback.failed(throwable.message ?: throwable.toString())
    }
    super.onError(throwable)
  }

  override fun onComplete() {
    if (!failed) callback.succeeded(successMessage())
    super.onComplete()
  }
}

class PullImageResultCallbackImpl(callback: DockerAgentProgressCallback) : ProgressReportingCallback<PullResponseItem>(callback) {
  override fun successMessage(): String? = null
}

class PushImageResultCallbackImpl(callback: DockerAgentProgressCallback, private val qualifiedTag: String) :
  ProgressReportingCallback<PushResponseItem>(callback) {
  override fun successMessage(): String = qualifiedTag
}
