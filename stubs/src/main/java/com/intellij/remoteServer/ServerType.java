// Stand-in for the IDE platform's remote-servers framework: a kind of server (here, Docker connections), found
// through the com.intellij.remoteServer.type extension point.
package com.intellij.remoteServer;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import javax.swing.Icon;

public abstract class ServerType<C extends ServerConfiguration> {
  public static final ExtensionPointName<ServerType<?>> EP_NAME = ExtensionPointName.create("com.intellij.remoteServer.type");
  private final String id;

  protected ServerType(String id) { this.id = id; }

  public final String getId() { return id; }
  public abstract String getPresentableName();
  public abstract Icon getIcon();
  public abstract C createDefaultConfiguration();
  public abstract RemoteServerConfigurable createServerConfigurable(C configuration);
  public String getHelpTopic() { return "reference.settings.clouds"; }

  /** Makes the deployment settings of this type's deploy run configurations; null for a type that deploys nothing. */
  public com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator<?, C> createDeploymentConfigurator(com.intellij.openapi.project.Project project) {
    return null;
  }

  /** The connection to [server] that runs deployments on it. */
  public com.intellij.remoteServer.runtime.ServerConnector<?> createConnector(com.intellij.remoteServer.configuration.RemoteServer<C> server, com.intellij.openapi.project.Project project) { return null; }

  public static ServerType<?> findById(String id) {
    for (ServerType<?> type : EP_NAME.getExtensionList()) if (type.getId().equals(id)) return type;
    return null;
  }
}
