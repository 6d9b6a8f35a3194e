// Stand-in for the IDE platform's FileDocumentManager: one document per file, read from disk on first request.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  /**
   * Documents stay here for the session, where the platform holds them weakly.
   */
  private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() { return INSTANCE; }

  public Document getDocument(VirtualFile file) {
    return documents.computeIfAbsent(file, f -> {
      try { return new DocumentImpl(new String(f.contentsToByteArray(), StandardCharsets.UTF_8)); }
      catch (IOException e) { throw new UncheckedIOException(e); }
    });
  }

  /** The document of a file only if it was already loaded. */
  public Document getCachedDocument(VirtualFile file) { return documents.get(file); }

  /**
   * This stub compares the text with the file's bytes on disk, and an unreadable file counts as
   * unsaved; the platform tracks unsaved changes instead.
   */
  public boolean isDocumentUnsaved(Document document) {
    VirtualFile file = getFile(document);
    try { return file != null && !document.getText().equals(new String(file.contentsToByteArray(), StandardCharsets.UTF_8)); }
    catch (IOException e) { return true; }
  }

  public void saveDocument(Document document) {
    VirtualFile file = getFile(document);
    try { if (file != null && isDocumentUnsaved(document)) file.setBinaryContent(document.getText().getBytes(StandardCharsets.UTF_8)); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public VirtualFile getFile(Document document) {
    for (Map.Entry<VirtualFile, Document> e : documents.entrySet()) if (e.getValue() == document) return e.getKey();
    return null;
  }

  /** Writes every document whose text differs from its file's. */
  public void saveAllDocuments() {
    for (Map.Entry<VirtualFile, Document> e : documents.entrySet()) {
      try {
        byte[] text = e.getValue().getText().getBytes(StandardCharsets.UTF_8);
        if (e.getKey().isValid() && !java.util.Arrays.equals(text, e.getKey().contentsToByteArray())) e.getKey().setBinaryContent(text);
      }
      catch (IOException ex) { throw new UncheckedIOException(ex); }
    }
  }
}
