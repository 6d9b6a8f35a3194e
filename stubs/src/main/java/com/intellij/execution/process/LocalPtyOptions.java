// Stand-in for the IDE platform's LocalPtyOptions: how a local process gets its pseudo-terminal (console mode, size,
// Cygwin launch, Windows ConPTY), built with a builder.
package com.intellij.execution.process;

import com.intellij.openapi.util.SystemInfo;

public final class LocalPtyOptions {
  private final boolean consoleMode;
  private final boolean useCygwinLaunch;
  private final boolean useWinConPty;
  private final int initialColumns;
  private final int initialRows;

  private LocalPtyOptions(boolean consoleMode, boolean useCygwinLaunch, boolean useWinConPty, int initialColumns, int initialRows) {
    this.consoleMode = consoleMode;
    this.useCygwinLaunch = useCygwinLaunch;
    this.useWinConPty = useWinConPty;
    this.initialColumns = initialColumns;
    this.initialRows = initialRows;
  }

  public static LocalPtyOptions defaults() { return new LocalPtyOptions(true, false, shouldUseWinConPty(), -1, -1); }

  /** ConPTY is the Windows pseudo-console; other systems have none. */
  public static boolean shouldUseWinConPty() { return SystemInfo.isWindows; }

  public boolean getConsoleMode() { return consoleMode; }
  public boolean getUseCygwinLaunch() { return useCygwinLaunch; }
  public boolean getUseWinConPty() { return useWinConPty; }
  public int getInitialColumns() { return initialColumns; }
  public int getInitialRows() { return initialRows; }

  public Builder builder() { return new Builder(this); }

  /**
   * useWinConPty has no setter here; a built copy keeps the value of the options it came from.
   */
  public static final class Builder {
    private boolean consoleMode, useCygwinLaunch, useWinConPty;
    private int initialColumns, initialRows;

    private Builder(LocalPtyOptions from) {
      consoleMode = from.consoleMode; useCygwinLaunch = from.useCygwinLaunch; useWinConPty = from.useWinConPty;
      initialColumns = from.initialColumns; initialRows = from.initialRows;
    }

    public Builder consoleMode(boolean value) { consoleMode = value; return this; }
    public Builder useCygwinLaunch(boolean value) { useCygwinLaunch = value; return this; }
    public Builder initialColumns(int value) { initialColumns = value; return this; }
    public Builder initialRows(int value) { initialRows = value; return this; }
    public LocalPtyOptions build() { return new LocalPtyOptions(consoleMode, useCygwinLaunch, useWinConPty, initialColumns, initialRows); }
  }
}
