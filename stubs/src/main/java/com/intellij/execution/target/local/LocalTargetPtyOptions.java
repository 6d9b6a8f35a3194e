// Stand-in for the IDE platform's LocalTargetPtyOptions: PtyOptions that carry full local pseudo-terminal options.
package com.intellij.execution.target.local;

import com.intellij.execution.process.LocalPtyOptions;
import com.intellij.execution.target.PtyOptions;

public final class LocalTargetPtyOptions implements PtyOptions {
  private final LocalPtyOptions localPtyOptions;

  public LocalTargetPtyOptions(LocalPtyOptions localPtyOptions) { this.localPtyOptions = localPtyOptions; }

  public LocalPtyOptions getLocalPtyOptions() { return localPtyOptions; }
  @Override public int getInitialColumns() { return localPtyOptions.getInitialColumns(); }
  @Override public int getInitialRows() { return localPtyOptions.getInitialRows(); }
}
