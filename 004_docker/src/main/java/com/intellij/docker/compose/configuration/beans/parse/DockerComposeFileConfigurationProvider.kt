/*
 * Supplies parsed Docker Compose configurations for a Docker cloud configuration and caches each
 * parse per key of compose executable path, compose files and env files. Before parsing, unsaved
 * editor documents for the compose files are written to disk. retrieveComposeConfiguration then
 * calls computeComposeConfiguration, which compares current file modification stamps with the
 * cached ones and starts a new asynchronous parse only when needed. The cache map lives in the
 * configuration's user data, so each configuration has its own cache. getServices falls back to a
 * plain per-file parser when the tool-based path throws an IOException.
 */
package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.DockerComposeConfigurationParser
import com.intellij.docker.agent.compose.parser.PureDockerComposeConfigurationParser
import com.intellij.docker.agent.util.getServiceNames
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.readAndEdtWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Application service with a private constructor, so the only way to get it is getInstance.
 */
@Service
class DockerComposeFileConfigurationProvider private constructor() {

  companion object {
    private val logger: Logger = Logger.getInstance(DockerComposeFileConfigurationProvider::class.java)

    // guards creation of the per-configuration cache map
    private val mutex = Mutex()

    @JvmStatic
    fun getInstance(): DockerComposeFileConfigurationProvider = service()

    /**
     * Returns one stamp per path, with compose paths first and env paths after, in list order. For
     * example, two compose files and one env file give an array of three stamps.
     */
    private fun getModificationStamps(
      localFileSystem: LocalFileSystem,
      dockerComposeFilePaths: List<String>,
      envFilePaths: List<String>,
    ): LongArray =
      (dockerComposeFilePaths + envFilePaths)
        .mapIndexed { i, path ->
          val virtualFile = localFileSystem.findFileByPath(path)
          if (logger.isDebugEnabled) {
            logger.debug("Getting modification stamp of $virtualFile (class ${virtualFile?.javaClass?.name})")
          }
          // A path with no virtual file contributes Long.MAX_VALUE in place of a real stamp.
          virtualFile?.modificationStamp ?: Long.MAX_VALUE
        }.toLongArray()

    /**
     * Returns the cache entry rather than the parsed result, so concurrent callers with an equal
     * key can share one in-flight promise and each await it.
     */
    internal suspend fun DockerCloudConfiguration.computeComposeConfiguration(
      key: DockerComposeConfigurationKey,
      parser: DockerComposeConfigurationParser,
    ): ComposeConfigurationCacheValue {
      // The first key component is skipped here; retrieveComposeConfiguration fills it with the
      // compose executable path, so it still separates cache entries.
      val (_, paths, envFilePaths) = key
      // Throws IllegalStateException for an empty file list.
      check(paths.isNotEmpty())

      val localFileSystem = LocalFileSystem.getInstance()
      // Stamps are read under a read action and before the cache is touched, so every decision
      // below uses this one snapshot.
      val actualStamps = readAction { getModificationStamps(localFileSystem, paths, envFilePaths) }
      if (logger.isDebugEnabled) {
        logger.debug("Present stamps for ${paths.joinToString(", ")} are ${actualStamps.joinToString(", ")}")
      }

      // The mutex stops two callers from each installing a different map. putUserDataIfAbsent
      // returns whichever map is already stored.
      val cache = mutex.withLock {
        with(cache) {
          getUserData(COMPOSE_CONFIGURATION_CACHE_KEY)
          ?: putUserDataIfAbsent(COMPOSE_CONFIGURATION_CACHE_KEY, ConcurrentHashMap())
        }
      }
      // a cached value is reused unless the files changed or its computation failed with something other than an IOException
      return cache.compute(key) { _, cachedValue ->
        if (cachedValue == null
            || cachedValue.modificationStamp.modificationStampsExpired(actualStamps)
            || runCatching { cachedValue.promise.getCompletionExceptionOrNull() }.getOrNull().let { it != null && it !is IOException }) {
          // getCompletionExceptionOrNull throws while the promise is still running. runCatching
          // turns that into null, so an unfinished parse is reused instead of being started again.
          logger.debug("Generating a new value")
          // The new entry records the stamps read above, so later calls compare against the file
          // state this parse began from.
          ComposeConfigurationCacheValue(actualStamps,
                                         DockerMainCoroutineScopeHolder.getInstance().runAsync(
                                           block = DockerComposeFileConfigurationProviderCompanionComputeComposeConfigurationClosure3x1(parser, key)))
        }
        else {
          cachedValue
        }
      }!!
    }
  }

  /**
   *  Returns the configuration for the docker-compose file
   *
   *  Note: should be invoked in a background thread!
   */
  @ApiStatus.Obsolete
  @JvmOverloads
  @Throws(IOException::class)
  fun getConfigFor(config: DockerCloudConfiguration,
                   files: List<String>,
                   /**
                    * Customizing environment file locations (overriding the default 'docker-compose.env' or running Docker Compose with --env-file flag)
                    */
                   envFilePaths: List<String> = listOf()): DockerComposeConfiguration {
    // Throws IllegalArgumentException before any document is saved.
    require(files.isNotEmpty()) { "files is empty" }

    // firstly, save compose files for parsing
    val application = ApplicationManager.getApplication()
    // Compose files are saved only when write access is not already held, so unsaved editor
    // changes reach the parsed files.
    if (!application.isWriteAccessAllowed) {
      // Saving with ModalityState.any() lets the save run even while a modal dialog is open.
      DockerComposeConfigurationParserUtil.saveDockerComposeFiles(files, ModalityState.any())
    }

    // then, parse config and store to a result
    val progressTitle = DockerBundle.message("ToolBasedDockerComposeConfigurationParser.progress.title")
    // Blocks the calling thread until the closure finishes, possibly behind a modal progress with
    // this title.
    return runBlockingMaybeWithModalProgress(progressTitle,
                                             DockerComposeFileConfigurationProviderGetConfigForClosure(config, files, envFilePaths))
  }

  @Throws(IOException::class)
  suspend fun retrieveComposeConfiguration(config: DockerCloudConfiguration,
                                           files: List<String>,
                                           /**
                                            * Custom location of the environment file (needed for 'docker-compose.env' file or --env-file flag)
                                            */
                                           envFilePaths: List<String> = listOf()): DockerComposeConfiguration {
    // Throws IllegalArgumentException before any document is touched.
    require(files.isNotEmpty()) { "files is empty" }

    val fileDocumentManager = FileDocumentManager.getInstance()

    // firstly, save compose files for parsing
    readAndEdtWriteAction {
      // Unsaved documents are found in the read phase. The write phase runs only if some exist.
      val documents = DockerComposeConfigurationParserUtil.getUnsavedDocuments(fileDocumentManager, files)
      if (logger.isDebugEnabled) {
        logger.debug("Unsaved documents related to Docker Compose configuration found: $documents")
      }
      if (documents.isEmpty()) {
        // Ends the action without taking write access when nothing needs saving.
        value(Unit)
      }
      else {
        writeAction {
          if (logger.isDebugEnabled) {
            logger.debug("Saving documents related to Docker Compose configuration: $documents")
          }
          DockerComposeConfigurationParserUtil.saveDocuments(fileDocumentManager, documents)
        }
      }
    }

    // then, parse config
    val dockerComposeCli = config.createDockerComposeCli()
    val parser = dockerComposeCli.createToolBasedParser()
    // Awaits the shared promise, so a parse failure reaches the caller as an exception from await.
    return config.computeComposeConfiguration(DockerComposeConfigurationKey(dockerComposeCli.exePath, files, envFilePaths), parser).promise.await()
  }

  /**
   * Always passes an empty env-file list, so its entry is cached separately from calls that give
   * env files.
   */
  @Throws(IOException::class)
  suspend fun retrieveServiceNames(config: DockerCloudConfiguration, files: List<String>): Set<String> =
    retrieveComposeConfiguration(config, files).getServiceNames()

  /**
   *  Returns the list of services for the docker-compose file
   *
   *  N.B.: should be invoked in a background thread!
   */
  @ApiStatus.Obsolete
  fun getServices(config: DockerCloudConfiguration, files: List<String>): Set<String> =
    try {
      // Uses no custom env files, the same as the default argument of getConfigFor.
      getConfigFor(config, files).getServiceNames()
    }
    catch (e: IOException) {
      logger.warn("Fallback to the simple docker-compose parser", e)
      val parser = PureDockerComposeConfigurationParser()
      // Parses each file on its own and merges their service names. The LinkedHashSet keeps
      // first-seen order and drops duplicates.
      files.map { parser.parseBean(it) }.flatMapTo(LinkedHashSet()) { it.getServiceNames() }
    }
}
