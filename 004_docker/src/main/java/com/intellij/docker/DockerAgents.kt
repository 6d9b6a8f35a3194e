package com.intellij.docker

import com.intellij.docker.agent.DockerAgent

/** A new agent of its own, connected to the engine this configuration names; its containers' states follow the engine's events. */
suspend fun DockerCloudConfiguration.createAgent(): DockerAgent {
  // Child of the plug-in scope: cancelled with it, and a supervisor, so its failures don't spread.
  val agent = DockerAgent.createInstance(DockerMainCoroutineScopeHolder.getInstance().createChildScope())
  DockerAgentConnector(this, agent).connect()
  // Attached only after connect(); the callback itself does nothing.
  agent.attachEventListener { }
  return agent
}
