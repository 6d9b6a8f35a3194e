package com.intellij.docker.agent.auth

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.model.AuthConfig
import com.intellij.docker.agent.cli.DockerCliFacade
import java.io.File
import java.io.IOException
import org.slf4j.LoggerFactory

/** Registry credentials beyond what the docker config file holds in plain form. */
interface DockerAuthProvider {
  /** Credentials for a registry host, or null when this provider has none. */
  suspend fun getAuthConfig(domain: String): AuthConfig?

  /** The registry hosts this provider can give credentials for. */
  suspend fun listAllSupportedHosts(): List<String>

  fun interface Creator {
    fun create(dockerConfigPath: String?): DockerAuthProvider
  }

  /**
   * Asks the credential helpers named in the docker config folder's config.json (`credHelpers`
   * per host, else `credsStore`) through `docker-credential-<name> get`.
   */
  class Default(private val cliFacade: DockerCliFacade, private val dockerConfigPath: String?) : DockerAuthProvider {
    private val runner = DockerHelperRunner(cliFacade)

    private fun readConfig(): JsonNode? {
      // Without a config folder there is no config and no credentials.
      val file = File(dockerConfigPath ?: return null, "config.json")
      // A missing or unreadable config.json counts as having no config.
      return if (file.isFile) runCatching { mapper.readTree(file) }.getOrNull() else null
    }

    override suspend fun getAuthConfig(domain: String): AuthConfig? {
      val config = readConfig() ?: return null
      // A host's own helper wins over credsStore; a missing key's textValue is null, so the next
      // choice is tried.
      val helper = config.path("credHelpers").path(domain).textValue() ?: config.path("credsStore").textValue() ?: return null
      val answer = try {
        runner.executeCredentialsHelper("docker-credential-$helper", listOf("get"), domain)
      }
      catch (e: IOException) {
        // A failing helper is a normal miss and is logged only at debug level.
        LOG.debug("Credential helper $helper has nothing for $domain", e)
        return null
      }
      val node = mapper.readTree(answer)
      val username = node.path("Username").textValue()
      // Without a secret, no credentials are returned.
      val secret = node.path("Secret").textValue() ?: return null
      val auth = AuthConfig().withRegistryAddress(domain)
      // The "<token>" user name marks an identity token instead of a password.
      return if (username == "<token>") auth.withIdentityToken(secret) else auth.withUsername(username).withPassword(secret)
    }

    /**
     * Only hosts with their own helper are listed, so a credsStore alone lists none.
     */
    override suspend fun listAllSupportedHosts(): List<String> =
      readConfig()?.path("credHelpers")?.fieldNames()?.asSequence()?.toList().orEmpty()

    companion object {
      // One mapper is shared by all providers.
      private val mapper = ObjectMapper()
      private val LOG = LoggerFactory.getLogger(Default::class.java)
    }
  }
}
