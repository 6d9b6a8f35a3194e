package com.intellij.docker.agent.progress

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper

/**
 * One item of an engine progress stream (pull, push, build) as kept in JSON by [PromisingSerializedItemsCallback]:
 * a layer [id] with its [status] and [progress] bar, an error, or an [aux] detail that the operation reports at its end.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerResponseItem {
  /**
   * Unknown fields are ignored, so fields the engine adds do not break parsing.
   */
  var id: String? = null
  var status: String? = null
  var stream: String? = null
  var progress: String? = null
  var error: String? = null
  var errorDetail: ErrorDetail? = null
  var aux: AuxDetail? = null

  /**
   * The detailed message wins over the plain error text.
   */
  val errorMessage: String? get() = errorDetail?.message ?: error

  @JsonIgnoreProperties(ignoreUnknown = true)
  class ErrorDetail {
    var message: String? = null
  }

  /** The detail an operation reports when done, e.g. the tag, digest and size of a pushed image. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  class AuxDetail {
    var tag: String? = null
    var digest: String? = null
    var size: Long? = null
  }

  companion object {
    /**
     * One mapper is shared by all calls; a configured ObjectMapper can be used from several
     * threads.
     */
    private val mapper = ObjectMapper()

    @JvmStatic
    fun fromJson(bytes: ByteArray): DockerResponseItem = mapper.readValue(bytes, DockerResponseItem::class.java)
  }
}
