// Stand-in for the IDE platform's base of log and terminal tabs: a named, disposable component.
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public abstract class LoggingHandlerBase implements Disposable {
  private final String presentableName;

  public LoggingHandlerBase(String presentableName) { this.presentableName = presentableName; }

  public String getPresentableName() { return presentableName; }

  public abstract JComponent getComponent();

  @Override public void dispose() {}
}
