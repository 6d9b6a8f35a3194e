package com.intellij.docker.runtimes

import com.intellij.psi.PsiElement

/** A compose service's node navigates to the service's declaration in its compose file, looked up when first used. */
internal class ComposeServiceRuntimeRuntimeNavigatableClosure2x1(composeService: Lazy<PsiElement?>) :
  DockerRuntimeNavigatable by ServiceRuntimeNavigatable(composeService)
