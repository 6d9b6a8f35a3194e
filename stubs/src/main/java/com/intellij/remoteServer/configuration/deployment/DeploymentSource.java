// Stand-in for the IDE platform's remote-servers framework: what a deployment deploys (here a Dockerfile, an image
// or compose files), of a source type.
package com.intellij.remoteServer.configuration.deployment;

import javax.swing.Icon;

public interface DeploymentSource {
  String getPresentableName();
  default Icon getIcon() { return null; }
  default boolean isValid() { return true; }
  DeploymentSourceType<?> getType();
}
