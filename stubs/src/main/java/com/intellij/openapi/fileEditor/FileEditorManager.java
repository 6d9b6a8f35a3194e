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

  public void closeFile(VirtualFile file) { openFiles.remove(file); }

  public VirtualFile[] getOpenFiles() { return openFiles.toArray(new VirtualFile[0]); }

  public Editor getSelectedTextEditor() { return null; }
}
