// Stand-in for the IDE platform's VirtualFileSystem.
package com.intellij.openapi.vfs;

import java.io.IOException;

public abstract class VirtualFileSystem {
  public abstract String getProtocol();
  public abstract VirtualFile findFileByPath(String path);
  /**
   * refreshAndFindFileByPath and refresh skip refreshing here, where the platform's file systems
   * reread the disk.
   */
  public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }
  public void refresh(boolean asynchronous) {}
  public boolean isReadOnly() { return false; }
  public abstract VirtualFile createChildFile(Object requestor, VirtualFile parent, String name) throws IOException;
  public abstract VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String name) throws IOException;
  public abstract void deleteFile(Object requestor, VirtualFile file) throws IOException;
  public abstract void renameFile(Object requestor, VirtualFile file, String newName) throws IOException;
  public abstract void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException;
  public String extractPresentableUrl(String path) { return path; }
}
