// Stand-in for the IDE platform's remote-servers framework: where a Java debugger attaches (host and port).
package com.intellij.remoteServer.runtime.deployment.debug;

public class JavaDebugConnectionData {
  private final String host;
  private final int port;

  public JavaDebugConnectionData(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() { return host; }
  public int getPort() { return port; }
}
