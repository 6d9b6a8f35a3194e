// Stand-in for the IDE platform's remote-servers framework: a kind of deployment source, found by id.
package com.intellij.remoteServer.configuration.deployment;

public abstract class DeploymentSourceType<S extends DeploymentSource> {
  private final String id;

  protected DeploymentSourceType(String id) { this.id = id; }

  public final String getId() { return id; }
}
