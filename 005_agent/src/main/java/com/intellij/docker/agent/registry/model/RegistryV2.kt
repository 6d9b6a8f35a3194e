package com.intellij.docker.agent.registry.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.agent.util.addQueryParameter
import com.intellij.docker.agent.util.mapJsonTo
import java.io.IOException
import java.net.URI
import java.util.Base64

/**
 * A registry that speaks the registry HTTP API v2: the catalog gives the repositories (grouped into namespaces by the
 * path before their last '/'), `tags/list` their tags. A 401 answer is met by the challenge it carries: Basic
 * credentials, or a Bearer token fetched from the challenge's realm (with the credentials, when there are some).
 */
internal open class RegistryV2(addresses: Addresses, executor: HttpRequestExecutor, userdata: Userdata?)
  : DockerRegistry(addresses, executor, userdata) {

  /**
   * Unknown fields are ignored, so extra fields in a registry's answer don't fail parsing.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  class Catalog(val repositories: List<String>? = null)

  @JsonIgnoreProperties(ignoreUnknown = true)
  class TagList(val name: String? = null, val tags: List<String>? = null)

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Token(val token: String? = null, val access_token: String? = null)

  /**
   * Filled by a catalog fetch and reused by listRepositories, so repositories match the namespaces
   * last listed.
   */
  @Volatile
  private var catalog: List<String>? = null

  private val base: URI get() = addresses.registryAddress.uri

  private suspend fun catalog(): List<String> =
    catalog ?: get(URI("$base/v2/_catalog?n=1000"), userdata).mapJsonTo<Catalog>().repositories.orEmpty().also { catalog = it }

  override suspend fun getNamespaces(): List<Namespace> {
    // Cleared so each namespace listing fetches the catalog anew.
    catalog = null
    // A repository's namespace is its path before the last '/': "a/b/c" is in "a/b", and "c" alone
    // is in "".
    return catalog().map { it.substringBeforeLast('/', "") }.distinct().sorted().map { Namespace(this, it) }
  }

  override suspend fun listRepositories(namespace: Namespace): List<String> =
    catalog().filter { it.substringBeforeLast('/', "") == namespace.name }.map { it.substringAfterLast('/') }.sorted()

  override suspend fun listTags(repository: Repository): List<String> =
    get(URI("$base/v2/${getFullPath(repository)}/tags/list"), userdata).mapJsonTo<TagList>().tags.orEmpty().sorted()

  override suspend fun checkCredentials(userdata: Userdata) {
    get(URI("$base/v2/"), userdata)
  }

  /** The body of a GET, answering an authentication challenge once; any other answer than 2xx is an IOException. */
  protected suspend fun get(uri: URI, userdata: Userdata?): String {
    // The first attempt carries no credentials; only a 401 with a challenge leads to authorizing.
    val (status, response) = executor.getWithStatus(uri, emptyMap())
    if (status in 200..299) return response.content
    val challenge = response.header("WWW-Authenticate").firstOrNull()
    // Any other failure, or a 401 without a challenge, fails at once.
    if (status != 401 || challenge == null) throw IOException("GET $uri answered $status")
    val authorization = authorize(challenge, userdata)
    val (retryStatus, retry) = executor.getWithStatus(uri, mapOf("Authorization" to authorization))
    if (retryStatus in 200..299) return retry.content
    // A second 401 means the credentials or token were refused; no third attempt is made.
    throw IOException(if (retryStatus == 401) "Authentication to ${addresses.registryAddress} failed" else "GET $uri answered $retryStatus")
  }

  private suspend fun authorize(challenge: String, userdata: Userdata?): String {
    val scheme = challenge.substringBefore(' ')
    // Built whenever there are credentials: sent as is for a Basic challenge, or used to sign in
    // to the token realm otherwise.
    val basic = userdata?.let { "Basic " + Base64.getEncoder().encodeToString("${it.username}:${it.password}".toByteArray()) }
    if (scheme.equals("Basic", ignoreCase = true)) {
      return basic ?: throw IOException("${addresses.registryAddress} requires a user name and password")
    }
    // Collects key="value" pairs: 'Bearer realm="R",service="S",scope="X"' gives realm R, service
    // S and scope X.
    val params = Regex("(\\w+)=\"([^\"]*)\"").findAll(challenge).associate { it.groupValues[1] to it.groupValues[2] }
    var tokenUri = URI(params["realm"] ?: throw IOException("No realm in the challenge of ${addresses.registryAddress}"))
    params["service"]?.let { tokenUri = tokenUri.addQueryParameter("service", it) }
    params["scope"]?.let { tokenUri = tokenUri.addQueryParameter("scope", it) }
    // Without credentials the token is requested anonymously.
    val (status, answer) = executor.getWithStatus(tokenUri, basic?.let { mapOf("Authorization" to it) } ?: emptyMap())
    if (status !in 200..299) throw IOException("Authentication to ${addresses.registryAddress} failed: $tokenUri answered $status")
    // Either field is accepted; "token" wins when both are present.
    val token = answer.content.mapJsonTo<Token>().let { it.token ?: it.access_token } ?: throw IOException("No token from $tokenUri")
    return "Bearer $token"
  }
}

/** A GitLab container registry: a v2 registry whose Bearer tokens come from the GitLab instance named in its challenge. */
fun gitlabRegistry(address: String, executor: HttpRequestExecutor, userdata: DockerRegistry.Userdata?): DockerRegistry =
  RegistryV2(DockerRegistry.Addresses(DockerRegistry.Address.parse(address)), executor, userdata)
