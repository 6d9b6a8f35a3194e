/*
 * Table editor for port bindings with four columns: container port, protocol, host IP and host
 * port. Unlike the other editors in this package, it builds every column from one generic
 * PortBindingColumn class plus a getter lambda. It also edits a row through a modal
 * DockerPortBindingDialog instead of a Configurable card.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.Column;
import com.intellij.util.ObjectUtils;

import java.util.function.Function;

import org.jetbrains.annotations.Nls;

public class DockerPortBindingsEditor extends TableWithCardEditor<DockerPortBindingImpl, DockerPortBindingsEditor.PortBindingColumn> {
  public DockerPortBindingsEditor() {
    // Each getter turns a field into display text. The int container port becomes its decimal
    // string, and a null host IP or host port becomes an empty string, so host port 8080 shows as
    // "8080" and an unset one shows blank.
    super(new PortBindingColumn[]{new PortBindingColumn(DockerBundle.message("DockerPortBindingsEditor.containerPort"),
                                                        portBinding -> Integer.toString(portBinding.getContainerPort())),
      new PortBindingColumn(DockerBundle.message("DockerPortBindingsEditor.protocol"),
                            portBinding -> portBinding.getProtocol()),
      new PortBindingColumn(DockerBundle.message("DockerPortBindingsEditor.hostIP"),
                            portBinding -> StringUtil.notNullize(portBinding.getHostIp())),
      new PortBindingColumn(DockerBundle.message("DockerPortBindingsEditor.hostPort"),
                            portBinding -> ObjectUtils.notNull(portBinding.getHostPort(), "").toString())});
  }

  @Override
  protected DockerPortBindingImpl createItem() {
    return new DockerPortBindingImpl();
  }

  @Override
  protected DockerPortBindingImpl cloneItem(DockerPortBindingImpl item) {
    return new DockerPortBindingImpl(item);
  }

  @Override
  protected boolean showDialogAndGetResult(DockerPortBindingImpl item) {
    // Returns true only when the dialog is closed with OK; the null second argument is passed
    // through as is.
    return new DockerPortBindingDialog(item, null).showAndGet();
  }

  static class PortBindingColumn extends Column<DockerPortBindingImpl> {
    private final Function<? super DockerPortBindingImpl, Object> myGetter;

    PortBindingColumn(@Nls String name, Function<? super DockerPortBindingImpl, Object> getter) {
      super(name);
      myGetter = getter;
    }

    @Override
    public Object getColumnValue(DockerPortBindingImpl row) {
      // The cell value is whatever the getter supplied for this column at construction returns for
      // the row.
      return myGetter.apply(row);
    }
  }
}
