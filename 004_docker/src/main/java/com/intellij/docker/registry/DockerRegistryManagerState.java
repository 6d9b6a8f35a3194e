package com.intellij.docker.registry;

import com.intellij.util.xmlb.annotations.XCollection;
import java.util.ArrayList;
import java.util.List;

/** The stored state of the registry manager: the configured registries. */
public class DockerRegistryManagerState {
  /**
   * The field is final: its contents change, never the list itself.
   */
  @XCollection
  public final List<DockerRegistryConfiguration> myRegistries = new ArrayList<>();
}
