/*
 * Table editor for volume bindings, showing host path, container path and a read-only flag. It
 * keeps the RemoteServer given at construction and passes it, with each row, to the
 * DockerVolumeBindingConfigurable built by createItemConfigurable. isEditable defers to the row
 * itself, so some bindings can be listed but not edited.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.Column;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class DockerVolumeBindingsEditor extends ConfigurableAwareTableWithCardEditor<DockerVolumeBindingImpl, DockerVolumeBindingsEditor.ColumnBase> {
  private final RemoteServer myServer;

  public DockerVolumeBindingsEditor(RemoteServer server) {
    // The array, not the order of the nested class declarations below, sets the columns passed to
    // the base: host path, then container path, then read-only.
    super(new ColumnBase[]{new HostPathColumn(), new ContainerPathColumn(), new ReadOnlyColumn()});
    myServer = server;
  }

  @Override
  protected DockerVolumeBindingImpl createItem() {
    return new DockerVolumeBindingImpl();
  }

  @Override
  protected DockerVolumeBindingImpl cloneItem(DockerVolumeBindingImpl item) {
    return new DockerVolumeBindingImpl(item);
  }

  @Override
  protected @NotNull Configurable createItemConfigurable(DockerVolumeBindingImpl item) {
    return new DockerVolumeBindingConfigurable(item, myServer);
  }

  @Override
  protected boolean isEditable(int row) {
    // row must be a valid index into getItems(); the answer is whatever that binding's own
    // isEditable reports.
    return getItems().get(row).isEditable();
  }

  public abstract static class ColumnBase extends Column<DockerVolumeBindingImpl> {
    public ColumnBase(@Nls String name) {
      super(name);
    }
  }

  private static class ContainerPathColumn extends ColumnBase {
    ContainerPathColumn() {
      super(DockerBundle.message("DockerVolumeBindingsEditor.ContainerPath.title"));
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl row) {
      return row.getContainerPath();
    }
  }

  private static class HostPathColumn extends ColumnBase {
    HostPathColumn() {
      super(DockerBundle.message("DockerVolumeBindingsEditor.HostPath.title"));
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl row) {
      return row.getHostPath();
    }
  }

  private static class ReadOnlyColumn extends ColumnBase {
    ReadOnlyColumn() {
      super(DockerBundle.message("DockerVolumeBindingsEditor.ReadOnly.title"));
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl row) {
      // The boolean from isReadOnly is returned boxed as a Boolean, matching the Boolean.class
      // reported by getValueClass.
      return row.isReadOnly();
    }

    @Override
    public Class<?> getValueClass() {
      return Boolean.class;
    }

    @Override
    public boolean needPack() {
      return true;
    }
  }
}
