package com.intellij.docker.cli

/** Executable name of the Minikube CLI. */
const val MINIKUBE: String = "minikube"
