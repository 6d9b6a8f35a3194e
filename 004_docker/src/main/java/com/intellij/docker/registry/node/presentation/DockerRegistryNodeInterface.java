package com.intellij.docker.registry.node.presentation;

/** A node of the registries part of the Services tree, as the front-end addresses it: its registry and its own id. */
public interface DockerRegistryNodeInterface {
  /**
   * The node's registry; together with the node id it addresses the node.
   */
  String getRegistryId();

  String getNodeId();
}
