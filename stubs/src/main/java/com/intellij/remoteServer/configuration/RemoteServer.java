// Stand-in for the IDE platform's remote-servers framework: a named server of a type with its configuration.
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import java.util.UUID;

public interface RemoteServer<C extends ServerConfiguration> {
  String getName();
  void setName(String name);
  ServerType<C> getType();
  C getConfiguration();
  UUID getUniqueId();
}
