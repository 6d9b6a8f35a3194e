// Stand-in for the IDE platform's Application API. The console host (host.ConsoleHost) creates the one instance.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ThrowableComputable;
import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);
  /**
   * The modality state and expiry condition are dropped in this stub, unlike the platform, which
   * holds the runnable back until that modality allows it and skips it once the condition says it
   * has expired.
   */
  default void invokeLater(Runnable runnable, ModalityState state) { invokeLater(runnable); }
  default void invokeLater(Runnable runnable, Condition<?> expired) { invokeLater(runnable); }
  default void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired) { invokeLater(runnable); }
  void invokeAndWait(Runnable runnable);
  default void invokeAndWait(Runnable runnable, ModalityState state) { invokeAndWait(runnable); }
  default boolean isDispatchThread() { return EventQueue.isDispatchThread(); }
  /**
   * These checks do nothing in this stub, whereas the platform reports an error when called on the
   * wrong thread or without the needed read or write access.
   */
  default void assertIsDispatchThread() {}
  default void assertIsNonDispatchThread() {}
  default void assertReadAccessAllowed() {}
  default void assertWriteAccessAllowed() {}
  default boolean isReadAccessAllowed() { return true; }
  /** The host keeps no write lock: only the dispatch thread counts as holding write access. */
  default boolean isWriteAccessAllowed() { return isDispatchThread(); }
  boolean isUnitTestMode();
  /** The console host is the IDE's user interface (dialogs and notifications go through the console): not headless. */
  default boolean isHeadlessEnvironment() { return false; }
  default boolean isCommandLine() { return true; }
  default boolean isInternal() { return false; }
  default boolean isEAP() { return false; }
  default ModalityState getDefaultModalityState() { return ModalityState.nonModal(); }
  Future<?> executeOnPooledThread(Runnable runnable);
  <T> Future<T> executeOnPooledThread(Callable<T> callable);
  default void runReadAction(Runnable runnable) { runnable.run(); }
  default <T> T runReadAction(Computable<T> computable) { return computable.compute(); }
  default <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computable) throws E { return computable.compute(); }
  default void runWriteAction(Runnable runnable) { runnable.run(); }
  default <T> T runWriteAction(Computable<T> computable) { return computable.compute(); }
  default <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computable) throws E { return computable.compute(); }
  default void saveAll() {}
  default void saveSettings() {}
  default void exit() {}
  default boolean isExitInProgress() { return false; }
  default boolean isDisposeInProgress() { return isDisposed(); }
  default void addApplicationListener(Object listener, Disposable parent) {}
}
