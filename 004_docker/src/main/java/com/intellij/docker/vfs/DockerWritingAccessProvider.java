/*
 * Makes files that live in DockerFileSystem read-only for IDE edits. isPotentiallyWritable is
 * false only for such files, and requestWriting returns exactly the files it rejects.
 */
package com.intellij.docker.vfs;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.WritingAccessProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public class DockerWritingAccessProvider extends WritingAccessProvider {
  @Override
  public @NotNull @Unmodifiable Collection<VirtualFile> requestWriting(@NotNull Collection<? extends VirtualFile> files) {
    // An empty input gives an empty result; a local file is left out of the result, and a Docker
    // file is returned as denied.
    return ContainerUtil.filter(files, (file) -> !isPotentiallyWritable(file));
  }

  @Override
  public @NotNull String getReadOnlyMessage() {
    return DockerBundle.message("DockerWritingAccessProvider.readOnlyMessage");
  }

  @Override
  public boolean isPotentiallyWritable(@NotNull VirtualFile file) {
    return !(file.getFileSystem() instanceof DockerFileSystem);
  }
}
