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
  /**
   * Ignores areaOwner and reads the application's extensions; the platform reads the given owner's
   * area.
   */
  public List<T> getExtensionList(Object areaOwner) { return getExtensionList(); }
  /** An array whose element type is the most specific class or interface all extensions share, as callers cast it to T[]. */
  @SuppressWarnings("unchecked")
  public T[] getExtensions() {
    List<T> list = getExtensionList();
    if (list.isEmpty()) return (T[])list.toArray();
    Class<?> common = list.get(0).getClass();
    while (common != Object.class && !list.stream().allMatch(common::isInstance)) common = common.getSuperclass();
    if (common == Object.class) {
      for (Class<?> each : list.get(0).getClass().getInterfaces()) {
        if (list.stream().allMatch(each::isInstance)) { common = each; break; }
      }
    }
    return list.toArray((T[])java.lang.reflect.Array.newInstance(common, 0));
  }
  public boolean hasAnyExtensions() { return !getExtensionList().isEmpty(); }
  public Stream<T> extensions() { return getExtensionList().stream(); }
  /**
   * A throwing consumer stops the loop here; the platform logs it and goes on.
   */
  public void forEachExtensionSafe(Consumer<? super T> consumer) { getExtensionList().forEach(consumer); }
  public T findFirstSafe(Predicate<? super T> predicate) { return getExtensionList().stream().filter(predicate).findFirst().orElse(null); }
  public <V extends T> V findExtension(Class<V> instanceOf) { return getExtensionList().stream().filter(instanceOf::isInstance).map(instanceOf::cast).findFirst().orElse(null); }
  public <V extends T> V findExtensionOrFail(Class<V> instanceOf) {
    V found = findExtension(instanceOf);
    if (found == null) throw new IllegalStateException("No " + instanceOf.getName() + " in " + name);
    return found;
  }
  public void addChangeListener(Runnable listener, Disposable parentDisposable) { area().addChangeListener(name, listener, parentDisposable); }
  /**
   * Does nothing, so the listener is never called, unlike the platform.
   */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, Disposable parentDisposable) {}
  public void point() {}
  @Override public String toString() { return name; }
}
