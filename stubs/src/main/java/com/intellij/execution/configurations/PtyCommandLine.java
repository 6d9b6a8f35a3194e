// Stand-in for the IDE platform's PtyCommandLine. Without a pseudo-terminal library the process runs on plain pipes;
// the terminal size is kept for callers that read it.
package com.intellij.execution.configurations;

import java.util.List;

public class PtyCommandLine extends GeneralCommandLine {
  private boolean consoleMode = true;
  private int initialRows = 24;
  private int initialColumns = 80;

  public PtyCommandLine() {}
  public PtyCommandLine(List<String> command) { super(command); }

  public PtyCommandLine withConsoleMode(boolean consoleMode) { this.consoleMode = consoleMode; return this; }
  public PtyCommandLine withInitialRows(int rows) { initialRows = rows; return this; }
  public PtyCommandLine withInitialColumns(int columns) { initialColumns = columns; return this; }
  public PtyCommandLine withOptions(com.intellij.execution.process.LocalPtyOptions options) {
    consoleMode = options.getConsoleMode();
    if (options.getInitialColumns() > 0) initialColumns = options.getInitialColumns();
    if (options.getInitialRows() > 0) initialRows = options.getInitialRows();
    return this;
  }
  public static com.intellij.execution.process.LocalPtyOptions getDefaultPtyOptions() { return com.intellij.execution.process.LocalPtyOptions.defaults(); }
  public boolean isConsoleMode() { return consoleMode; }
  public int getInitialRows() { return initialRows; }
  public int getInitialColumns() { return initialColumns; }
}
