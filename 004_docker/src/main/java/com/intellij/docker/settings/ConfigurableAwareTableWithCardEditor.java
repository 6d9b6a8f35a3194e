package com.intellij.docker.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remoteServer.util.Column;
import org.jetbrains.annotations.NotNull;

/** A table editor whose items are edited through a settings page of their own. */
public abstract class ConfigurableAwareTableWithCardEditor<T, C extends Column<T>> extends TableWithCardEditor<T, C> {
  protected ConfigurableAwareTableWithCardEditor(C[] columns) {
    super(columns);
  }

  protected abstract @NotNull Configurable createItemConfigurable(T item);

  @Override
  protected boolean showDialogAndGetResult(T item) {
    // The page opens with no project, and the result is true only on OK, which decides whether the
    // edited clone replaces the row.
    return ShowSettingsUtil.getInstance().editConfigurable(null, createItemConfigurable(item));
  }
}
