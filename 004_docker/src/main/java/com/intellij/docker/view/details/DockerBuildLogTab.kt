package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerDeferredRuntime
import java.util.function.Supplier

/** The log of a deployment in progress (image build, container creation, compose up), fed by its pipe. */
class DockerBuildLogTab(tabManager: DockerTabManager, runtime: DockerDeferredRuntime<*>, title: Supplier<String>) :
  DockerLoggingHandlerTab.Piped<DockerDeferredRuntime<*>>(tabManager, runtime, title, false)
