/*
 * Picks how temp files, path conversion and OS queries are done for a context path. An eel facade
 * is used only when the registrar has an eel service and that service returns an API for the path.
 * In every other case the shared local facade is used.
 */
package com.intellij.docker.agent.eel

import com.intellij.docker.agent.ServicesRegistrar
import java.nio.file.Path

object DockerEel {
  suspend fun getFacade(contextPath: Path): Facade {
    val eelService = ServicesRegistrar.get(ServicesRegistrar.EEL_SERVICE)
                     ?: return LocalFacade.instance

    val eelApi = eelService.getEelApi(contextPath)
                 ?: return LocalFacade.instance

    return EelFacade(eelApi)
  }

  interface Facade {
    suspend fun createTempFile(prefix: String, suffix: String): Path

    suspend fun createTempDir(prefix: String): Path

    fun toBuildEnvPath(path: String): String

    suspend fun getLinuxUserId(): OsUserID?

    fun isLinux(): Boolean

    fun isWindows(): Boolean

    fun getUserHome(): String
  }
}
