// Stand-in for the IDE platform's remote-servers framework: the Java debugger the host offers, if it has one.
package com.intellij.remoteServer.runtime.deployment.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.remoteServer.configuration.RemoteServer;

public interface JavaDebuggerLauncher {
  void startDebugSession(JavaDebugConnectionData info, ExecutionEnvironment executionEnvironment, RemoteServer<?> server)
    throws ExecutionException;

  /** The registered launcher; null when the host has no Java debugger. */
  static JavaDebuggerLauncher getInstance() {
    Application application = ApplicationManager.getApplication();
    if (application == null) return null;
    try {
      return application.getService(JavaDebuggerLauncher.class);
    }
    catch (IllegalStateException notRegistered) {
      return null;
    }
  }
}
