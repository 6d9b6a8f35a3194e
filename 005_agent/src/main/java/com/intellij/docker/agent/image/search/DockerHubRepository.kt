package com.intellij.docker.agent.image.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/** A repository as Docker Hub's v2 repository listing gives it. */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerHubRepository {
  @JsonProperty("name") var name: String? = null
  @JsonProperty("namespace") var namespace: String? = null
  @JsonProperty("description") var description: String? = null

  /**
   * Official images are in the default namespace.
   */
  fun isDefaultNamespace(): Boolean = namespace == DockerSearch.LookupElement.DEFAULT_NAMESPACE

  /** Official images are offered by their bare name, others as namespace/name. */
  fun toDockerSearchResult(): DockerSearch.LookupElement =
    DockerSearch.LookupElement(if (isDefaultNamespace() || namespace == null) name.orEmpty() else "$namespace/$name",
                               description, DockerSearch.LookupElement.Kind.IMAGE)

  @JsonIgnoreProperties(ignoreUnknown = true)
  class SinglePage {
    @JsonProperty("count") var count: Int = 0
    // The URL of the following page, or null when there is none.
    @JsonProperty("next") var next: String? = null
    @JsonProperty("results") var results: List<DockerHubRepository>? = null
  }
}
