// Stand-in for the IDE platform's process output kinds (stdout, stderr, system).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class ProcessOutputType extends Key<Object> {
  private final boolean stdout;
  private final boolean stderr;

  ProcessOutputType(String name, boolean stdout, boolean stderr) {
    super(name);
    this.stdout = stdout;
    this.stderr = stderr;
  }

  public static boolean isStdout(Key<?> key) { return key instanceof ProcessOutputType && ((ProcessOutputType)key).stdout; }
  public static boolean isStderr(Key<?> key) { return key instanceof ProcessOutputType && ((ProcessOutputType)key).stderr; }
}
