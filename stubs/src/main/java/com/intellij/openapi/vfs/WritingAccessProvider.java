// Stand-in for the IDE platform's WritingAccessProvider: an extension that refuses writing to some files.
package com.intellij.openapi.vfs;

import java.util.Collection;

public abstract class WritingAccessProvider {
  /** The files that may not be written. */
  public abstract Collection<VirtualFile> requestWriting(Collection<? extends VirtualFile> files);
  public String getReadOnlyMessage() { return "The file is read-only"; }
  public boolean isPotentiallyWritable(VirtualFile file) { return true; }
}
