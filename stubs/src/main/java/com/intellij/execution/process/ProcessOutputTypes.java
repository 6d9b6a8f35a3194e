// Stand-in for the IDE platform's process output kinds.
package com.intellij.execution.process;

public interface ProcessOutputTypes {
  ProcessOutputType STDOUT = new ProcessOutputType("stdout", true, false);
  ProcessOutputType STDERR = new ProcessOutputType("stderr", false, true);
  ProcessOutputType SYSTEM = new ProcessOutputType("system", false, false);
}
