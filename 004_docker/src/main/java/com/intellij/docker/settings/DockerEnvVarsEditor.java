/*
 * Table editor for a list of environment variables, each row shown as a name cell and a value
 * cell. The two columns go to the base editor in the constructor. New rows come from createItem
 * and copies from cloneItem, while createItemConfigurable wraps a row in a
 * DockerEnvVarConfigurable to build its editing form.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.remoteServer.util.Column;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class DockerEnvVarsEditor extends ConfigurableAwareTableWithCardEditor<DockerEnvVarImpl, DockerEnvVarsEditor.ColumnBase> {
  public DockerEnvVarsEditor() {
    super(new ColumnBase[]{new NameColumn(), new ValueColumn()});
  }

  @Override
  protected DockerEnvVarImpl createItem() {
    return new DockerEnvVarImpl();
  }

  @Override
  protected DockerEnvVarImpl cloneItem(DockerEnvVarImpl item) {
    // Returns a new instance built from item by the copy constructor, not item itself.
    return new DockerEnvVarImpl(item);
  }

  @Override
  protected @NotNull Configurable createItemConfigurable(DockerEnvVarImpl item) {
    return new DockerEnvVarConfigurable(item);
  }

  /**
   * Shared column type that fixes the column generic to DockerEnvVarImpl, so the constructor can
   * build a typed ColumnBase array holding both columns.
   */
  public abstract static class ColumnBase extends Column<DockerEnvVarImpl> {
    public ColumnBase(@Nls String name) {
      super(name);
    }
  }

  private static class NameColumn extends ColumnBase {
    NameColumn() {
      super(DockerBundle.message("DockerEnvVarsEditor.NameColumn.title"));
    }

    @Override
    public Object getColumnValue(DockerEnvVarImpl row) {
      return row.getName();
    }
  }

  private static class ValueColumn extends ColumnBase {
    ValueColumn() {
      super(DockerBundle.message("DockerEnvVarsEditor.ValueColumn.title"));
    }

    @Override
    public Object getColumnValue(DockerEnvVarImpl row) {
      return row.getValue();
    }
  }
}
