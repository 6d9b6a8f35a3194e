// Stand-in for the IDE platform's log of a deployment or server: where its output is shown.
package com.intellij.remoteServer.runtime.log;

public interface LoggingHandler {
}
