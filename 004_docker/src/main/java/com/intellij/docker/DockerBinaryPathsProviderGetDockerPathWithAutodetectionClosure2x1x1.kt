/*
 * Invoking it with a command name casts the stored receiver to DockerCloudConfiguration and
 * returns that configuration's locateCommand result, which may be null.
 */
package com.intellij.docker

internal class DockerBinaryPathsProviderGetDockerPathWithAutodetectionClosure2x1x1(receiver0: Any) : suspend (String) -> String? {
  private val receiver: Any = receiver0

  override suspend operator fun invoke(p0: String): String? {
    return (this.receiver as DockerCloudConfiguration).locateCommand(p0)
  }
}
