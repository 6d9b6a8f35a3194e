// Stand-in for the IDE platform's extension point name: its extensions come from plugin.xml through the host.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class ExtensionPointName<T> {
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  public static ExtensionsArea area() { return ApplicationManager.getApplication().getService(ExtensionsArea.class); }

  public String getName() { return name; }
  public List<T> getExtensionList() { return area().getExtensions(name); }
  public List<T> getExtensionList(Object areaOwner) { return getExtensionList(); }
  @SuppressWarnings("unchecked")
  public T[] getExtensions() { return (T[])getExtensionList().toArray(); }
  public boolean hasAnyExtensions() { return !getExtensionList().isEmpty(); }
  public Stream<T> extensions() { return getExtensionList().stream(); }
  public void forEachExtensionSafe(Consumer<? super T> consumer) { getExtensionList().forEach(consumer); }
  public T findFirstSafe(Predicate<? super T> predicate) { return getExtensionList().stream().filter(predicate).findFirst().orElse(null); }
  public <V extends T> V findExtension(Class<V> instanceOf) { return getExtensionList().stream().filter(instanceOf::isInstance).map(instanceOf::cast).findFirst().orElse(null); }
  public <V extends T> V findExtensionOrFail(Class<V> instanceOf) {
    V found = findExtension(instanceOf);
    if (found == null) throw new IllegalStateException("No " + instanceOf.getName() + " in " + name);
    return found;
  }
  public void addChangeListener(Runnable listener, Disposable parentDisposable) { area().addChangeListener(name, listener, parentDisposable); }
  public void addExtensionPointListener(ExtensionPointListener<T> listener, Disposable parentDisposable) {}
  public void point() {}
  @Override public String toString() { return name; }
}
