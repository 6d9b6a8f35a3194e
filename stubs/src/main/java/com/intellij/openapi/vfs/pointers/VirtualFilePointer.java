// Stand-in for the IDE platform's file pointer: follows a file by URL across renames and moves.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.vfs.VirtualFile;

public interface VirtualFilePointer {
  VirtualFile getFile();
  String getUrl();
  default boolean isValid() { return getFile() != null; }
}
