// Stand-in for the IDE platform's VirtualDirectoryImpl: a directory of a virtual file system.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class VirtualDirectoryImpl extends VirtualFile {
  @Override public boolean isDirectory() { return true; }
  @Override public byte[] contentsToByteArray() throws IOException { throw new IOException(getPath() + " is a directory"); }
  @Override public InputStream getInputStream() throws IOException { throw new IOException(getPath() + " is a directory"); }
  @Override public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
    throw new IOException(getPath() + " is a directory");
  }
  @Override public long getLength() { return 0; }
}
