// Stand-in for the IDE platform's PtyCommandLine: the process runs in a pseudo-terminal (pty4j) of the initial size;
// the size and console mode are kept for callers that read them.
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
  /** The process runs in a pseudo-terminal of the initial size (pty4j); with an input file it runs on plain pipes. */
  @Override
  public Process createProcess() throws com.intellij.execution.ExecutionException {
    ProcessBuilder builder = toProcessBuilder();
    if (getExePath() == null || builder.redirectInput() != ProcessBuilder.Redirect.PIPE) return super.createProcess();
    try {
      return new com.pty4j.PtyProcessBuilder(builder.command().toArray(new String[0]))
        .setEnvironment(builder.environment())
        .setDirectory(builder.directory() == null ? null : builder.directory().getPath())
        .setInitialColumns(initialColumns)
        .setInitialRows(initialRows)
        .setConsole(consoleMode)
        .setRedirectErrorStream(builder.redirectErrorStream())
        .setUnixOpenTtyToPreserveOutputAfterTermination(true)
        .start();
    }
    catch (java.io.IOException e) {
      throw new com.intellij.execution.process.ProcessNotCreatedException("Cannot run program \"" + getExePath() + "\": " + e.getMessage(), e, this);
    }
  }
}
