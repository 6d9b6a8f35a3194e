package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd

/** Writes one kind of container setting (env vars, ports, volumes) as the whole [data] list into the create command. */
internal interface ConfigModifier<T> {
  /**
   * Gets the full list every time, not only the changed element.
   */
  fun modifyConfig(data: List<T>, config: CreateContainerCmd)
}
