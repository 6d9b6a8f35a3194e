/*
 * Lists a namespace, its repositories and their tags through the Hub web API under hubApi, while
 * the registry address stays registry-1.docker.io. With user data, the first listing signs in and
 * keeps the token, and every later listing sends it as a bearer header. Without user data,
 * requests carry no authorization and no namespace is offered. Each listing follows every page's
 * next link and returns the names sorted.
 */
package com.intellij.docker.agent.registry.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.intellij.docker.agent.util.HttpRequestExecutor
import com.intellij.docker.agent.util.mapJsonTo
import com.intellij.docker.agent.util.toJson
import java.io.IOException
import java.net.URI

/**
 * Docker Hub, browsed through its own API (it offers no v2 catalog): the signed-in user's namespace, its repositories
 * and their tags. With credentials, requests carry the token of a sign-in, so private repositories are listed too.
 */
internal class DockerHubRegistry(executor: HttpRequestExecutor, userdata: Userdata?, private val hubApi: URI)
  : DockerRegistry(Addresses(Address("registry-1.docker.io", URI("https://registry-1.docker.io"))), executor, userdata) {

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Page(val next: String? = null, val results: List<Named> = emptyList())

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Named(val name: String = "")

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Login(val token: String? = null)

  @Volatile
  private var token: String? = null

  /**
   * The only namespace is the user's name in lower case, so "MyUser" gives "myuser"; a blank or
   * missing name gives an empty list.
   */
  override suspend fun getNamespaces(): List<Namespace> =
    listOfNotNull(userdata?.username?.takeIf { it.isNotBlank() }).map { Namespace(this, it.lowercase()) }

  override suspend fun listRepositories(namespace: Namespace): List<String> =
    pages(URI("$hubApi/v2/repositories/${namespace.name}/?page_size=100"))

  override suspend fun listTags(repository: Repository): List<String> =
    pages(URI("$hubApi/v2/repositories/${getFullPath(repository)}/tags/?page_size=100"))

  override suspend fun checkCredentials(userdata: Userdata) {
    login(userdata)
  }

  private suspend fun login(userdata: Userdata): String {
    val (status, answer) = executor.postJson(URI("$hubApi/v2/users/login"), mapOf("username" to userdata.username, "password" to userdata.password).toJson())
    // Any status outside 200..299 throws, so checkCredentials fails on rejected credentials
    // instead of returning normally.
    if (status !in 200..299) throw IOException("Docker Hub sign-in as ${userdata.username} failed ($status)")
    return answer.content.mapJsonTo<Login>().token ?: throw IOException("Docker Hub sign-in gave no token")
  }

  /** Names from every page of a listing, following each page's `next` link. */
  private suspend fun pages(first: URI): List<String> {
    // Sign-in happens only when no token is cached yet, and later listings reuse that token; a
    // failed sign-in throws before any page is requested.
    val headers = userdata?.let { mapOf("Authorization" to "Bearer " + (token ?: login(it).also { t -> token = t })) } ?: emptyMap()
    val names = mutableListOf<String>()
    var next: String? = first.toString()
    while (next != null) {
      val page = executor.get(URI(next), headers).content.mapJsonTo<Page>()
      page.results.mapTo(names) { it.name }
      next = page.next
    }
    return names.sorted()
  }
}

fun dockerHubRegistry(executor: HttpRequestExecutor, userdata: DockerRegistry.Userdata?): DockerRegistry =
  DockerHubRegistry(executor, userdata, URI("https://hub.docker.com"))
