/*
 * Table editor for container links, showing each link's name and alias. It keeps the RemoteServer
 * given at construction and passes it, with the row, to each DockerLinkConfigurable built by
 * createItemConfigurable. New rows start from a default DockerLinkImpl, and copies go through its
 * copy constructor.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.options.Configurable;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.Column;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class DockerLinksEditor extends ConfigurableAwareTableWithCardEditor<DockerLinkImpl, DockerLinksEditor.ColumnBase> {
  /**
   * Set once in the constructor and never reassigned; nothing here checks it for null, so whatever
   * the caller passes reaches every row configurable.
   */
  private final RemoteServer myServer;

  public DockerLinksEditor(RemoteServer server) {
    // The super call has to come first, so the columns exist before myServer is assigned; the
    // column objects never read the server.
    super(new ColumnBase[]{new NameColumn(), new AliasColumn()});
    myServer = server;
  }

  @Override
  protected DockerLinkImpl createItem() {
    return new DockerLinkImpl();
  }

  @Override
  protected DockerLinkImpl cloneItem(DockerLinkImpl item) {
    return new DockerLinkImpl(item);
  }

  @Override
  protected @NotNull Configurable createItemConfigurable(DockerLinkImpl item) {
    return new DockerLinkConfigurable(item, myServer);
  }

  public abstract static class ColumnBase extends Column<DockerLinkImpl> {
    public ColumnBase(@Nls String name) {
      super(name);
    }
  }

  private static class NameColumn extends ColumnBase {
    NameColumn() {
      super(DockerBundle.message("DockerLinksEditor.NameColumn.title"));
    }

    @Override
    public Object getColumnValue(DockerLinkImpl row) {
      return row.getName();
    }
  }

  private static class AliasColumn extends ColumnBase {
    AliasColumn() {
      super(DockerBundle.message("DockerLinksEditor.AliasColumn.title"));
    }

    @Override
    public Object getColumnValue(DockerLinkImpl row) {
      return row.getAlias();
    }
  }
}
