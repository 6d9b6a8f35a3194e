package com.intellij.docker.agent.devcontainers

/** The id the dev container was built with (its [DevcontainerBuildingFacade.DEVCONTAINER_ID_LABEL] label). */
val Devcontainer.devcontainerId: String
  get() = agentContainer.containerLabels[DevcontainerBuildingFacade.DEVCONTAINER_ID_LABEL]
          ?: error("Container ${agentContainer.containerId} has no ${DevcontainerBuildingFacade.DEVCONTAINER_ID_LABEL} label")
