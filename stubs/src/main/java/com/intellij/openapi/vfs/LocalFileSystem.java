// Stand-in for the IDE platform's LocalFileSystem: VirtualFiles over java.nio paths, read live from disk.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() { return INSTANCE; }

  @Override public String getProtocol() { return PROTOCOL; }

  /**
   * Each call builds a fresh LocalFile from the disk, and an empty path becomes the root; the
   * platform returns its cached instance per path, so only equals, not identity, matches files
   * here.
   */
  @Override public VirtualFile findFileByPath(String path) {
    Path p = Path.of(path.isEmpty() ? "/" : path).toAbsolutePath().normalize();
    return Files.exists(p) ? new LocalFile(p) : null;
  }
  public VirtualFile findFileByIoFile(File file) { return findFileByPath(file.getPath()); }
  public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }
  public VirtualFile refreshAndFindFileByIoFile(File file) { return findFileByPath(file.getPath()); }
  public VirtualFile findFileByNioFile(Path file) { return findFileByPath(file.toString()); }
  public VirtualFile refreshAndFindFileByNioFile(Path file) { return findFileByPath(file.toString()); }
  /**
   * The refresh calls do nothing in this stub because each file reads the disk live; the
   * platform's refresh updates its cached state and fires events.
   */
  public void refreshFiles(Iterable<? extends VirtualFile> files) {}
  public void refreshIoFiles(Iterable<? extends File> files) {}
  public void refreshNioFiles(Iterable<? extends Path> files) {}

  @Override public VirtualFile createChildFile(Object requestor, VirtualFile parent, String name) throws IOException {
    return new LocalFile(Files.createFile(parent.toNioPath().resolve(name)));
  }
  @Override public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String name) throws IOException {
    return new LocalFile(Files.createDirectories(parent.toNioPath().resolve(name)));
  }
  /** Deletes the file its URL names (a wrapper's, e.g. a remote file's local copy, names that copy, not its own path). */
  @Override public void deleteFile(Object requestor, VirtualFile file) throws IOException {
    try (Stream<Path> walk = Files.walk(Path.of(file.getUrl().substring(PROTOCOL.length() + 3)))) {
      for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }
  @Override public void renameFile(Object requestor, VirtualFile file, String newName) throws IOException {
    Path target = file.toNioPath().resolveSibling(newName);
    relocate(new com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent(requestor, file, "name", file.getName(), newName,
                                                                                file.getPath(), target.toString()), file, target);
  }
  @Override public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
    Path target = newParent.toNioPath().resolve(file.getName());
    relocate(new com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent(requestor, file, file.getParent(), newParent, file.getPath(), target.toString()),
             file, target);
  }

  /** Moves the file on disk between the listeners' before and after parts of the event; an existing target is refused. */
  private void relocate(com.intellij.openapi.vfs.newvfs.events.VFileEvent event, VirtualFile file, Path target) throws IOException {
    if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new java.nio.file.FileAlreadyExistsException(target.toString());
    IOException[] failure = new IOException[1];
    VirtualFileManager.getInstance().fireEvents(java.util.List.of(event), () -> {
      try { ((LocalFile)file).path = Files.move(file.toNioPath(), target, StandardCopyOption.ATOMIC_MOVE); }
      catch (IOException e) { failure[0] = e; }
    });
    if (failure[0] != null) throw failure[0];
  }

  private static final class LocalFile extends VirtualFile {
    private Path path;

    LocalFile(Path path) { this.path = path; }

    @Override public String getName() { return path.getFileName() == null ? "/" : path.getFileName().toString(); }
    @Override public String getPath() { return path.toString(); }
    @Override public VirtualFileSystem getFileSystem() { return INSTANCE; }
    @Override public boolean isDirectory() { return Files.isDirectory(path); }
    /**
     * Validity is only whether the path exists on disk now, not the platform's VFS record state.
     */
    @Override public boolean isValid() { return Files.exists(path); }
    @Override public VirtualFile getParent() { return path.getParent() == null ? null : new LocalFile(path.getParent()); }
    @Override public VirtualFile[] getChildren() {
      if (!isDirectory()) return EMPTY_ARRAY;
      try (Stream<Path> list = Files.list(path)) {
        return list.sorted().map(LocalFile::new).toArray(VirtualFile[]::new);
      }
      catch (IOException e) { return EMPTY_ARRAY; }
    }
    @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }
    @Override public InputStream getInputStream() throws IOException { return Files.newInputStream(path); }
    @Override public OutputStream getOutputStream(Object requestor, long stamp, long timeStamp) throws IOException {
      LocalFile file = this;
      return new java.io.FilterOutputStream(Files.newOutputStream(path)) {
        private boolean closed;
        @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
        @Override public void close() throws IOException {
          super.close();
          if (!closed) { closed = true; VirtualFileManager.getInstance().fireContentChanged(requestor, file); }
        }
      };
    }
    @Override public long getTimeStamp() { return path.toFile().lastModified(); }
    @Override public long getLength() { return path.toFile().length(); }
    /**
     * Runs the callback at once and ignores both flags; the platform refreshes first, possibly
     * asynchronously, then runs it.
     */
    @Override public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) { if (postRunnable != null) postRunnable.run(); }
    @Override public boolean equals(Object o) { return o instanceof LocalFile && ((LocalFile)o).path.equals(path); }
    @Override public int hashCode() { return path.hashCode(); }
  }
}
