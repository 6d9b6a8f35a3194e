/*
 * Table editor for path mappings, pairing a virtual machine path with a local path in two columns.
 * The optional Project given at construction is stored and handed to each
 * DockerMappingConfigurable that createItemConfigurable builds for a row, so a null project
 * reaches the row editor unchanged. Rows are created with the default constructor and copied
 * through the copy constructor.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.Column;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerPathMappingEditor extends ConfigurableAwareTableWithCardEditor<DockerPathMappingImpl, DockerPathMappingEditor.ColumnBase> {
  /**
   * Nullable by contract; a null value is stored and passed on as it is.
   */
  private final @Nullable Project myProject;

  public DockerPathMappingEditor(@Nullable Project project) {
    super(new ColumnBase[]{new VirtualMachinePathColumn(), new LocalPathColumn()});
    myProject = project;
    // Turns grid lines off for this table; the sibling editors in this package don't make this
    // call.
    setShowGrid(false);
  }

  @Override
  protected DockerPathMappingImpl createItem() {
    return new DockerPathMappingImpl();
  }

  @Override
  protected DockerPathMappingImpl cloneItem(DockerPathMappingImpl item) {
    // Builds a separate instance from item through the copy constructor instead of returning the
    // same object.
    return new DockerPathMappingImpl(item);
  }

  @Override
  protected @NotNull Configurable createItemConfigurable(DockerPathMappingImpl item) {
    return new DockerMappingConfigurable(myProject, item);
  }

  public abstract static class ColumnBase extends Column<DockerPathMappingImpl> {
    public ColumnBase(@Nls String name) {
      super(name);
    }
  }

  private static class VirtualMachinePathColumn extends ColumnBase {
    VirtualMachinePathColumn() {
      super(DockerBundle.message("docker.path.mapping.editor.table.virtual.machine.path.header"));
    }

    @Override
    public Object getColumnValue(DockerPathMappingImpl row) {
      return row.getVirtualMachinePath();
    }
  }

  private static class LocalPathColumn extends ColumnBase {
    LocalPathColumn() {
      super(DockerBundle.message("docker.path.mapping.editor.table.local.path.header"));
    }

    @Override
    public Object getColumnValue(DockerPathMappingImpl row) {
      return row.getLocalPath();
    }
  }
}
