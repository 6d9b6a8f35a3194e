// Stand-in for the IDE platform's Logger: prints warnings and errors to stderr, the rest when -Dstubs.debug=true.
package com.intellij.openapi.diagnostic;

public abstract class Logger {
  private static final boolean DEBUG = "true".equals(System.getProperty("stubs.debug"));

  public static Logger getInstance(String category) { return new Printing(category); }

  public static Logger getInstance(Class<?> cls) { return new Printing(cls.getName()); }

  public abstract boolean isDebugEnabled();
  /**
   * Trace follows the debug flag here; the platform checks trace on its own.
   */
  public boolean isTraceEnabled() { return isDebugEnabled(); }
  public abstract void log(String level, String message, Throwable t);

  public void debug(String message) { if (isDebugEnabled()) log("DEBUG", message, null); }
  public void debug(Throwable t) { if (isDebugEnabled()) log("DEBUG", String.valueOf(t), t); }
  public void debug(String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", message, t); }
  public void debug(String message, Object... details) { if (isDebugEnabled()) log("DEBUG", message + " " + java.util.Arrays.toString(details), null); }
  public void trace(String message) { if (isTraceEnabled()) log("TRACE", message, null); }
  public void trace(java.util.function.Supplier<String> message) { if (isTraceEnabled()) log("TRACE", message.get(), null); }
  public void trace(Throwable t) { if (isTraceEnabled()) log("TRACE", String.valueOf(t), t); }
  public void info(String message) { if (isDebugEnabled()) log("INFO", message, null); }
  public void info(Throwable t) { if (isDebugEnabled()) log("INFO", String.valueOf(t), t); }
  public void info(String message, Throwable t) { if (isDebugEnabled()) log("INFO", message, t); }
  public void warn(String message) { log("WARN", message, null); }
  public void warn(Throwable t) { log("WARN", String.valueOf(t), t); }
  public void warn(String message, Throwable t) { log("WARN", message, t); }
  public void error(String message) { log("ERROR", message, null); }
  public void error(Throwable t) { log("ERROR", String.valueOf(t), t); }
  public void error(String message, Throwable t) { log("ERROR", message, t); }
  public void error(String message, String... details) { log("ERROR", message + " " + String.join("\n", details), null); }
  public void error(String message, Throwable t, String... details) { log("ERROR", message + " " + String.join("\n", details), t); }
  /**
   * Ignored, so stubs.debug alone sets the level; the platform's setLevel changes it.
   */
  public void setLevel(Object level) {}

  private static final class Printing extends Logger {
    private final String name;

    Printing(String category) { name = category.substring(category.lastIndexOf('.') + 1); }

    @Override public boolean isDebugEnabled() { return DEBUG; }

    @Override
    public void log(String level, String message, Throwable t) {
      System.err.println("[" + level + "] " + name + ": " + (message != null ? message : String.valueOf(t)));
      if (t != null && (DEBUG || level.equals("ERROR"))) t.printStackTrace();
    }
  }
}
