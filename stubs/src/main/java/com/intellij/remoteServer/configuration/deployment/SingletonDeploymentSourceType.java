// Stand-in for the IDE platform's remote-servers framework: a source type with one source of its own (a Dockerfile,
// an image, compose files: the run configuration's settings say which).
package com.intellij.remoteServer.configuration.deployment;

import javax.swing.Icon;

public abstract class SingletonDeploymentSourceType extends DeploymentSourceType<DeploymentSource> {
  private final String presentableName;
  private final Icon icon;
  private final DeploymentSource singletonSource = new DeploymentSource() {
    @Override public String getPresentableName() { return presentableName; }
    @Override public Icon getIcon() { return icon; }
    @Override public DeploymentSourceType<?> getType() { return SingletonDeploymentSourceType.this; }
  };

  protected SingletonDeploymentSourceType(String id, String presentableName, Icon icon) {
    super(id);
    this.presentableName = presentableName;
    this.icon = icon;
  }

  public String getPresentableName() { return presentableName; }
  public Icon getIcon() { return icon; }
  public DeploymentSource getSingletonSource() { return singletonSource; }
}
