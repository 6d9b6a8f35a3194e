/*
 * Offers completions for Docker image references typed by a user. searchForCompletions looks at
 * the separators in the prefix and routes it to one of five sources: the bundled library image
 * pages, the Hub v1 search, the v2 repository listing of a namespace, or the registry tag and
 * manifest endpoints. Before each registry call, a bearer token is obtained from DockerOauthHelper
 * for the fully qualified image name. Bare names get "library/" in front for these calls, and the
 * prefix is stripped again in the results. Every source is turned into LookupElement values tagged
 * with a Kind.
 */
package com.intellij.docker.agent.image.search

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.agent.util.addQueryParameter
import com.intellij.docker.agent.util.httpGet
import com.intellij.docker.agent.util.httpGetWithHeaders
import com.intellij.docker.agent.util.mapJsonTo
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Look up Docker Hub for a specific Docker image by prefix.
 */
class DockerSearch {
  private val client = HttpRequestExecutor()
  /**
   * Lazy, so the token helper is created on the first tag or digest lookup. It shares the same
   * HTTP client as the search calls.
   */
  private val oauth: DockerOauthHelper by lazy { DockerOauthHelper(client = client) }
  /**
   * Built once, on first use, from two classpath pages that are concatenated in order. A missing
   * resource gives null and adds nothing. An IOException while reading is logged, and that page is
   * skipped.
   */
  private val libraryImages: List<DockerHubRepository> by lazy {
    val result: MutableList<DockerHubRepository> = mutableListOf()
    for (it in listOf("/hub/docker-hub-library.page1.json", "/hub/docker-hub-library.page2.json")) {
      val page = try {
        val resource = DockerSearch::class.java.getResource(it)?.readBytes()?.toString(Charsets.UTF_8)
        resource?.mapJsonTo<DockerHubRepository.SinglePage>()
      } catch (e: IOException) {
        LOG.error("Can't read bundled resource: $it", e)
        null
      }
      result.addAll(page?.results ?: emptyList())
    }
    result
  }
  /**
   * Exposes the cached list to tests without making the lazy property itself public.
   */
  @get:TestOnly
  val `_libraryImages`: List<DockerHubRepository> get() = this.libraryImages

  /**
   * The order of checks matters. "nginx:1.25@x" contains '@', ':' and nothing else special, and
   * goes to listImageDigests("nginx:1.25"). "user/app:1" matches ':' before '/' and goes to
   * listImageTags("user/app"). Only a prefix with '/' but no ':' or '@' reaches the namespace
   * listing.
   */
  suspend fun searchForCompletions(prefix: String): List<LookupElement> {
    return when {
      prefix.isEmpty() -> {
        listLibraryImages()
      }
      prefix.contains("@") -> {
        // input string contains image with tag and digest separated by '@'
        listImageDigests(prefix.substringBeforeLast("@"))
      }
      prefix.contains(":") -> {
        // input string contains image name and tag separated by ':'
        listImageTags(prefix.substringBeforeLast(":"))
      }
      // Everything after the last slash is dropped. So "user/ap" lists every repository of "user"
      // rather than only those starting with "ap".
      prefix.contains("/") -> {
        listRepositoriesInNamespace(prefix.substringBeforeLast("/"))
      }
      else -> {
        listImagesV1(prefix)
      }
    }
  }

  @VisibleForTesting
  suspend fun listImageTags(image: String): List<LookupElement> {
    if (image.isEmpty()) return emptyList()
    // Rejects names that still hold a separator. A prefix like "a:b:c" leaves "a:b" here and
    // returns no tags.
    if (image.contains("[:@$]".toRegex())) return emptyList()

    // For example, "nginx" becomes "library/nginx", while "user/app" is used as is.
    val imageFqn = if (image.contains("/")) image else "$LIBRARY$image"
    val oauthToken = oauth.obtainToken(imageFqn).token
    return listImageTags(imageFqn = imageFqn, oauthToken = oauthToken)
  }

  @VisibleForTesting
  suspend fun listImagesV1(prefix: String?): List<LookupElement> {
    when {
      prefix.isNullOrEmpty() -> return listLibraryImages()
      // A single character is matched locally with contains, not startsWith. "x" keeps every
      // bundled image whose lookup text contains an x.
      prefix.length < 2 -> return listLibraryImages().filter { it.lookupText.contains(prefix) }
      else -> {
        // Prefixes of two or more characters go to the v1 search, capped at 100 results per
        // request.
        val url = URI("https://registry.hub.docker.com/v1/search")
          .addQueryParameter("q", prefix)
          .addQueryParameter("n", "100")
        return client.httpGet(url).mapJsonTo<SearchResultV1.SinglePage>().results
          ?.map { it.toDockerSearchResult() } ?: emptyList()
      }
    }
  }

  @VisibleForTesting
  suspend fun listImageDigests(imageWithTag: String): List<LookupElement> {
    // A digest needs a tag, so a name with no ':' yields nothing instead of a request.
    if (!imageWithTag.contains(":")) return emptyList()

    // Splits at the last colon. For example, "nginx:1.25" gives image "nginx" and tag "1.25".
    val imageTagSeparatorIndex = imageWithTag.lastIndexOf(":")
    val image = imageWithTag.substring(0, imageTagSeparatorIndex)
    val tag = imageWithTag.substring(imageTagSeparatorIndex + 1)

    val imageFqn = if (image.contains("/")) image else "$LIBRARY$image"
    val oauthToken = oauth.obtainToken(imageFqn).token
    return listImageDigests(imageFqn = imageFqn, tag = tag, oauthToken = oauthToken)
  }

  @VisibleForTesting
  fun isOfficialLibraryImage(tag: String): Boolean {
    // True only for a name without '/' that equals a bundled entry for which isDefaultNamespace
    // holds.
    return !tag.contains("/") && libraryImages.any { it.isDefaultNamespace() && it.name == tag }
  }

  @VisibleForTesting
  suspend fun listRepositoriesInNamespace(account: String): List<LookupElement> {
    if (account.isEmpty()) return emptyList()

    // remove trailing slash from namespace, if any
    val namespace = account.removeSuffix("/")
    // short-circuit earlier if namespace contains unsupported chars
    if (namespace.contains('/') || namespace.contains('$')) return emptyList()

    // Characters that make the URI invalid, such as a space, give an empty list instead of an
    // error. Only the first page of up to 200 repositories is requested.
    val url = try {
      URI("https://hub.docker.com/v2/repositories/$namespace")
        .addQueryParameter("page_size", "200")
    } catch (e: URISyntaxException) {
      return emptyList()
    }
    // A response without a results field yields an empty list.
    return client.httpGet(url).mapJsonTo<DockerHubRepository.SinglePage>().results
      ?.map { it.toDockerSearchResult() } ?: emptyList()
  }

  /**
   * Expects a name that is already qualified and a token issued for that same name.
   */
  private suspend fun listImageTags(imageFqn: String, oauthToken: String): List<LookupElement> {
    val uri = try {
      URI("https://registry-1.docker.io/v2/$imageFqn/tags/list")
    } catch (e: URISyntaxException) {
      return emptyList()
    }
    val requestHeaders = mapOf(
      ACCEPT_HEADER to "application/json",
      AUTHORIZATION_HEADER to "Bearer $oauthToken",
    )
    val responseBody = client.httpGet(uri, requestHeaders)
    // Each tag is joined to the name as the user would type it. "library/nginx" with tag "latest"
    // gives "nginx:latest", while "user/app" keeps its namespace.
    return responseBody.mapJsonTo<TagListV2>().tags?.map {
      LookupElement("${imageFqn.removePrefix(LIBRARY)}:$it", null, LookupElement.Kind.TAG)
    } ?: emptyList()
  }

  private fun listLibraryImages(): List<LookupElement> = libraryImages.map { it.toDockerSearchResult() }

  private suspend fun listImageDigests(imageFqn: String, tag: String, oauthToken: String): List<LookupElement> {
    val uri = try {
      URI("https://registry-1.docker.io/v2/$imageFqn/manifests/$tag")
    } catch (e: URISyntaxException) {
      return emptyList()
    }
    // The Accept header lists all four media types, so the registry may answer with either an
    // index or a single manifest. The Content-Type it returns decides how the digests are read.
    val requestHeaders = mapOf(
      ACCEPT_HEADER to "$OCI_IMAGE_INDEX_CONTENT_TYPE,$DOCKER_MANIFEST_LIST_CONTENT_TYPE,$OCI_IMAGE_MANIFEST_CONTENT_TYPE,$DOCKER_MANIFEST_CONTENT_TYPE",
      AUTHORIZATION_HEADER to "Bearer $oauthToken",
    )
    val responseWithHeaders = client.httpGetWithHeaders(uri, requestHeaders)
    // Only the first Content-Type value is compared, and the match must be exact. A value carrying
    // extra parameters falls into the else branch and yields no digests.
    val contentType = responseWithHeaders.header(CONTENT_TYPE_HEADER).firstOrNull()
    val digests = when (contentType) {
      OCI_IMAGE_INDEX_CONTENT_TYPE -> extractDigestsFromResponseBody(responseWithHeaders)
      OCI_IMAGE_MANIFEST_CONTENT_TYPE -> extractDigestsFromHeaders(responseWithHeaders)
      DOCKER_MANIFEST_LIST_CONTENT_TYPE -> extractDigestsFromResponseBody(responseWithHeaders)
      DOCKER_MANIFEST_CONTENT_TYPE -> extractDigestsFromHeaders(responseWithHeaders)
      else -> {
        emptyList()
      }
    }
    // For example, "library/nginx" with tag "1.25" and digest d gives "nginx:1.25@d".
    return digests
      .map { digest ->
        LookupElement(
          lookupText = "${imageFqn.removePrefix(LIBRARY)}:$tag@$digest",
          description = null,
          kind = LookupElement.Kind.DIGEST,
        )
      }
  }

  /**
   * Used for index and manifest-list bodies, and yields one digest per platform entry. Entries
   * without a digest are dropped.
   */
  private fun extractDigestsFromResponseBody(response: HttpRequestExecutor.ResponseWithHeaders): List<String> {
    return response.content
      .mapJsonTo<ManifestList>()
      .manifests
      // skip attestation manifests, they are not listed as image:tag@digest
      .filterNot(::isAttestationManifest)
      .mapNotNull { it.digest }
  }

  /**
   * Either field being "unknown" is enough to exclude the entry.
   */
  private fun isAttestationManifest(manifest: Manifest): Boolean {
    // Attestation manifest descriptors have the platform set to "unknown" in the image index.
    return manifest.platform?.architecture == ManifestPlatform.UNKNOWN_VALUE
          || manifest.platform?.os == ManifestPlatform.UNKNOWN_VALUE
  }

  /**
   * For a single manifest, the registry reports its digest only in this header. If the header is
   * absent, the result is an empty list.
   */
  private fun extractDigestsFromHeaders(response: HttpRequestExecutor.ResponseWithHeaders): List<String> {
    return response.header(DOCKER_CONTENT_DIGEST_HEADER)
  }

  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(DockerSearch::class.java)
    /**
     * Serves both to qualify bare names for registry URLs and to strip that qualification from the
     * results.
     */
    private const val LIBRARY = "library/"
    private const val ACCEPT_HEADER = "Accept"
    private const val AUTHORIZATION_HEADER = "Authorization"
    private const val CONTENT_TYPE_HEADER = "Content-Type"
    private const val DOCKER_CONTENT_DIGEST_HEADER = "Docker-Content-Digest"
    private const val OCI_IMAGE_INDEX_CONTENT_TYPE = "application/vnd.oci.image.index.v1+json"
    private const val OCI_IMAGE_MANIFEST_CONTENT_TYPE = "application/vnd.oci.image.manifest.v1+json"
    private const val DOCKER_MANIFEST_LIST_CONTENT_TYPE = "application/vnd.docker.distribution.manifest.list.v2+json"
    private const val DOCKER_MANIFEST_CONTENT_TYPE = "application/vnd.docker.distribution.manifest.v2+json"
  }

  // represents response entity annotated with content-type=application/json
  @JsonIgnoreProperties(ignoreUnknown = true)
  private class TagListV2 {
    @JsonProperty("name") var name: String? = null
    @JsonProperty("tags") var tags: List<String>? = null
  }

  // represents a manifest list or an image index response entity
  @JsonIgnoreProperties(ignoreUnknown = true)
  private class ManifestList {
    /**
     * Defaults to empty, so a body lacking "manifests" yields no digests rather than null.
     */
    @JsonProperty("manifests") var manifests: List<Manifest> = emptyList()
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private class Manifest {
    @JsonProperty("digest") var digest: String? = null
    @JsonProperty("platform") var platform: ManifestPlatform? = null
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private class ManifestPlatform {
    @JsonProperty("architecture") var architecture: String? = null
    @JsonProperty("os") var os: String? = null

    companion object {
      const val UNKNOWN_VALUE = "unknown"
    }
  }

  // represents response entity annotated with content-type=application/json and version=2
  @JsonIgnoreProperties(ignoreUnknown = true)
  private class DockerDistributionManifestV2

  // represents response entity annotated with content-type=application/json and version=1
  @JsonIgnoreProperties(ignoreUnknown = true)
  private class SearchResultV1 {
    // part of the response model we are interested in
    @JsonProperty("name") var name: String? = null
    @JsonProperty("star_count") var starCount = 0
    @JsonProperty("is_official") var isOfficial = false
    @JsonProperty("is_trusted") var isTrusted = false
    @JsonProperty("description") var description: String? = null
    /**
     * A missing name becomes an empty lookup text. The kind is IMAGE whether or not the result is
     * official.
     */
    fun toDockerSearchResult(): LookupElement = LookupElement(name ?: "", description, LookupElement.Kind.IMAGE)

    @JsonIgnoreProperties(ignoreUnknown = true)
    class SinglePage {
      // The page metadata is mapped, but only results is read by the search code.
      @JsonProperty("num_pages") var pagesCount = 0
      @JsonProperty("num_results") var totalCount = 0
      @JsonProperty("page") var page = 0
      @JsonProperty("page_size") var pageSize = 0
      @JsonProperty("query") var query: String? = null
      @JsonProperty("results") var results: List<SearchResultV1>? = null
    }
  }

  /**
   * Unified model for image search results and image lookups.
   */
  data class LookupElement(
    val lookupText: String,
    val description: String?,
    val kind: Kind,
  ) {
    enum class Kind { NAMESPACE, IMAGE, TAG, DIGEST }

    /**
     * Holds the namespace name that LIBRARY carries with a trailing slash.
     */
    companion object {
      // default namespace for official library images
      const val DEFAULT_NAMESPACE = "library"
    }
  }
}
