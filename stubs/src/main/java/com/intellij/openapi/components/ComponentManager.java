// Stand-in for the IDE platform's ComponentManager: the host's service container (see host.Container).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(Class<T> serviceClass);
  <T> T getServiceIfCreated(Class<T> serviceClass);
  MessageBus getMessageBus();
  boolean isDisposed();
  <T> T instantiateClass(Class<T> aClass, Object pluginId);
  CoroutineScope getCoroutineScope();
  default Object getDisposed() { return (com.intellij.openapi.util.Condition<Object>) o -> isDisposed(); }
}
