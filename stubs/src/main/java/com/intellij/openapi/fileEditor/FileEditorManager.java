// Stand-in for the IDE platform's editor tabs: opening a file prints it on the console.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import host.ConsoleIO;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileEditorManager {
  private static final FileEditorManager INSTANCE = new FileEditorManager();
  private final List<VirtualFile> openFiles = new ArrayList<>();

  /**
   * The project is ignored: one manager serves all projects, unlike the platform's per-project
   * one.
   */
  public static FileEditorManager getInstance(Project project) { return INSTANCE; }

  public void openFile(VirtualFile file, boolean focusEditor) {
    openFiles.add(file);
    ConsoleIO.INSTANCE.getOut().println("[editor] " + file.getPath());
    try {
      ConsoleIO.INSTANCE.getOut().println(new String(file.contentsToByteArray(), StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      ConsoleIO.INSTANCE.getOut().println("Error: " + e.getMessage());
    }
  }

  /** Opens the descriptor's file; with an offset, prints where the caret is put (line and column, 1-based, and that line). */
  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    openFile(descriptor.getFile(), focusEditor);
    if (descriptor.getOffset() < 0) return null;
    try {
      String all = new String(descriptor.getFile().contentsToByteArray(), StandardCharsets.UTF_8);
      String text = all.substring(0, Math.min(descriptor.getOffset(), all.length()));
      int lineStart = text.lastIndexOf('\n') + 1;
      int lineEnd = all.indexOf('\n', lineStart);
      String line = all.substring(lineStart, lineEnd < 0 ? all.length() : lineEnd);
      ConsoleIO.INSTANCE.getOut().println("[caret] line " + (text.split("\n", -1).length) + ", column " + (text.length() - lineStart + 1) + ": " + line.trim());
    }
    catch (IOException e) {
      ConsoleIO.INSTANCE.getOut().println("Error: " + e.getMessage());
    }
    // Always null here; the platform returns the opened editor.
    return null;
  }

  public void closeFile(VirtualFile file) { openFiles.remove(file); }

  public VirtualFile[] getOpenFiles() { return openFiles.toArray(new VirtualFile[0]); }

  /**
   * Null here even with files open, unlike the platform.
   */
  public Editor getSelectedTextEditor() { return null; }
}
