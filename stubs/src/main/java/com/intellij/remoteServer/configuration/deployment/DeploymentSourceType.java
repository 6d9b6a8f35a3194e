// Stand-in for the IDE platform's remote-servers framework: a kind of deployment source, found by id.
package com.intellij.remoteServer.configuration.deployment;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class DeploymentSourceType<S extends DeploymentSource> {
  private final String id;

  protected DeploymentSourceType(String id) { this.id = id; }

  public final String getId() { return id; }

  public static final ExtensionPointName<DeploymentSourceType<?>> EP_NAME = ExtensionPointName.create("com.intellij.remoteServer.deploymentSource.type");

  public static <T extends DeploymentSourceType<?>> T findExtension(Class<T> instanceOf) { return EP_NAME.findExtension(instanceOf); }

  public boolean isEditableInDumbMode() { return false; }
}
