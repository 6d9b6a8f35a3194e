// Stand-in for the IDE platform's VirtualFile: here always a file of the local file system (see LocalFileSystem).
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract String getName();
  public abstract String getPath();
  public abstract VirtualFileSystem getFileSystem();
  public abstract boolean isDirectory();
  public abstract boolean isValid();
  public abstract VirtualFile getParent();
  public abstract VirtualFile[] getChildren();
  public abstract byte[] contentsToByteArray() throws IOException;
  public abstract InputStream getInputStream() throws IOException;
  public abstract OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException;
  public abstract long getTimeStamp();
  public abstract long getLength();
  public abstract void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable);

  public String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }
  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }
  public String getPresentableName() { return getName(); }
  public String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }
  public String getPresentableUrl() { return getPath(); }
  /**
   * Here this is the time stamp, where the platform keeps a separate counter that changes on each
   * modification.
   */
  public long getModificationStamp() { return getTimeStamp(); }
  public boolean exists() { return isValid(); }
  /**
   * Always true here, where the platform reports each file's real writability.
   */
  public boolean isWritable() { return true; }
  public boolean isInLocalFileSystem() { return getFileSystem() instanceof LocalFileSystem; }
  /**
   * Always UTF-8 here, where the platform uses the file's detected or configured encoding.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public void refresh(boolean asynchronous, boolean recursive) { refresh(asynchronous, recursive, null); }
  public Path toNioPath() { return Path.of(getPath()); }
  public OutputStream getOutputStream(Object requestor) throws IOException { return getOutputStream(requestor, -1, -1); }
  public void setBinaryContent(byte[] content) throws IOException {
    try (OutputStream out = getOutputStream(this)) { out.write(content); }
  }
  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) if (child.getName().equals(name)) return child;
    return null;
  }
  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }
  public VirtualFile createChildData(Object requestor, String name) throws IOException { return getFileSystem().createChildFile(requestor, this, name); }
  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException { return getFileSystem().createChildDirectory(requestor, this, name); }
  public void delete(Object requestor) throws IOException { getFileSystem().deleteFile(requestor, this); }
  public void rename(Object requestor, String newName) throws IOException { getFileSystem().renameFile(requestor, this, newName); }
  public void move(Object requestor, VirtualFile newParent) throws IOException { getFileSystem().moveFile(requestor, this, newParent); }
  public boolean is(VFileProperty property) { return false; }
  public String getCanonicalPath() { return getPath(); }
  public VirtualFile getCanonicalFile() { return this; }
  /**
   * Judged by extension alone here, where the platform's registry also matches whole file names.
   */
  public FileType getFileType() { return FileType.of(getName()); }

  @Override public String toString() { return "file://" + getPath(); }
}
