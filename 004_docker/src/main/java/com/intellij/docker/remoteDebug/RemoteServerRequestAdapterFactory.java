/*
 * Lets plugins register factories under one extension point that create a RemoteServerRequest for
 * a run configuration and bind it back. A factory is picked either by the run configuration's
 * class or by whether it recognizes a command line, and in both cases the first matching
 * registered factory wins.
 */
package com.intellij.docker.remoteDebug;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteServerRequestAdapterFactory {

  private static final ExtensionPointName<RemoteServerRequestAdapterFactory> EP_NAME = new ExtensionPointName<>(
    "com.intellij.remoteServer.debug.runConfigurationAdapter"
  );

  private final Class<? extends RunConfiguration> myRunConfigurationClass;

  public RemoteServerRequestAdapterFactory(@NotNull Class<? extends RunConfiguration> runConfigurationClass) {
    myRunConfigurationClass = runConfigurationClass;
  }

  public boolean canAdapt(@NotNull RunConfiguration runConfiguration) {
    // Subclasses of the registered run configuration class match too.
    return myRunConfigurationClass.isAssignableFrom(runConfiguration.getClass());
  }

  public abstract @Nullable RemoteServerRequest createAdapter();

  public abstract void bind(@NotNull RemoteServerRequest request, @NotNull RunConfiguration runConfiguration);

  public abstract @Nullable CommandLineAdjuster recognizeCommandLine(@NotNull String commandLine);
  
  public interface CommandLineAdjuster {
    
    default @Nullable ConfigurationType getConfigurationType() {
      return null;
    }
    
    default boolean understandsRequest(@NotNull RemoteServerRequest request) {
      return false;
    }
    
    default boolean canAdjust(@NotNull String commandLine) {
      return false;
    }
    
    default @Nullable String adjust(@NotNull String commandLine, @NotNull RemoteServerRequest request) {
      return null;
    }

    /**
     * Shared adjuster that keeps every default: no configuration type, understands no request,
     * adjusts nothing. Being non-null, returning it from recognizeCommandLine still counts as
     * recognizing the command line in findAdapterFactory.
     */
    CommandLineAdjuster NULL = new CommandLineAdjuster() {
      @Override
      public String toString() {
        return "CommandLineAdjuster.NULL";
      }
    };
  }

  public static @Nullable RemoteServerRequestAdapterFactory findAdapterFactory(@NotNull RunConfiguration runConfiguration) {
    return ContainerUtil.find(EP_NAME.getExtensionList(), next -> next.canAdapt(runConfiguration));
  }

  public static @Nullable RemoteServerRequestAdapterFactory findAdapterFactory(@NotNull String baseCommandLine) {
    // The adjuster returned by recognizeCommandLine is discarded here; callers must call it again
    // on the chosen factory to get it.
    return ContainerUtil.find(EP_NAME.getExtensionList(), next -> next.recognizeCommandLine(baseCommandLine) != null);
  }
}
