/*
 * Marks tag nodes; they carry only the inherited registry and node ids.
 */
package com.intellij.docker.registry.node.presentation;

public interface DockerRegistryTagInterface extends DockerRegistryNodeInterface {
}
