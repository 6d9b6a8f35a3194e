/*
 * Executor that runs MINIKUBE with extra environment variables, marked as MinikubeCli.
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.cli.MinikubeCli

class MinikubeCliExecutor(additionalEnvs: Map<String, String> = mapOf()) : CliExecutor(MINIKUBE, additionalEnvs), MinikubeCli
