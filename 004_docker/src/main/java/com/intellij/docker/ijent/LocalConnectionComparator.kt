/*
 * Ranks servers only by whether their configuration has a local connection config; servers alike
 * in that respect compare equal, so a stable sort keeps their given order.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.hasLocalConnectionConfig
import com.intellij.remoteServer.configuration.RemoteServer
import java.util.Comparator

// Orders servers with a local connection config first.
internal class LocalConnectionComparator : Comparator<RemoteServer<DockerCloudConfiguration>> {
  /**
   * Arguments are swapped because false sorts before true: if only `a` is local, this is
   * `compareValues(false, true)`, which is negative, so `a` goes first.
   */
  override fun compare(a: RemoteServer<DockerCloudConfiguration>, b: RemoteServer<DockerCloudConfiguration>): Int =
    compareValues(b.configuration.hasLocalConnectionConfig(),
                  a.configuration.hasLocalConnectionConfig())
}
