// Stand-in for the IDE platform's remote-servers framework: the connection to a server through which its deployments
// run (the platform connects to the server first, then hands it each deployment task of a deploy run configuration).
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import java.util.concurrent.CompletableFuture;

public interface ServerConnector<D extends DeploymentConfiguration> {
  /** Connects if needed and deploys the task; completes when deployed, exceptionally when it fails. */
  CompletableFuture<?> deploy(DeploymentTask<D> task);
}
