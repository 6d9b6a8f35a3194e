/*
 * Drives a single Docker container through an agent, either wrapping an existing container or
 * deploying a new one from a deployment config, then starting it, attaching to its streams,
 * running commands in it, waiting for it, copying files out of it and removing it. Each
 * asynchronous agent call is turned into a blocking call by passing its future through
 * executeAgentTask. The instance holds the container, the attach result and a semaphore that is
 * released when the attached process ends. The stream getters, the exit code promise and
 * wait4AndGetOutput read the attach result, so they need attach or startAndAttach to have run
 * first.
 */
package com.intellij.docker.remoteRunRuntime;

import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentContainer;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.impl.DockerAgentContainerInfo;
import com.intellij.docker.agent.impl.DockerDefaultImageBuilder;
import com.intellij.docker.agent.progress.DockerImageBuilder;
import com.intellij.docker.agent.progress.DockerImageBuilderResult;
import com.intellij.docker.agent.remote.DockerAttachResult;
import com.intellij.docker.agent.remote.DockerRemoteUtilsKt;
import com.intellij.docker.utils.RemoteDockerRuntimeUtil;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.Cancellation;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.concurrency.Semaphore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteDockerApplicationRuntime {
  private static final Logger LOG = Logger.getInstance(RemoteDockerApplicationRuntime.class);

  /**
   * Supplies the agent, the account and the project that container operations and deployment use.
   */
  private final RemoteDockerRuntime myRuntime;
  /**
   * Stays null until attach succeeds, so the stream getters and getExitCodePromise need attach to
   * have run.
   */
  private DockerAttachResult myAttachResult;
  /**
   * Taken once at construction so that wait4terminal blocks until attach releases it.
   */
  private final Semaphore mySemaphore;
  /**
   * Set by the container constructor or by create(config, project), and read by every container
   * operation afterwards.
   */
  private DockerAgentContainer myContainer;

  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime, DockerAgentContainer container) {
    this(runtime);
    myContainer = container;
  }

  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
    mySemaphore = new Semaphore();
    // With one down and no up, waitFor blocks until attach either fails or sees the exit code
    // future complete.
    mySemaphore.down();
  }

  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentContainer container) {
    return new RemoteDockerApplicationRuntime(runtime, container);
  }

  /**
   * Deploys the config at once, so the returned instance already holds the created container.
   */
  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentDeploymentConfig config) throws ServerRuntimeException {
    RemoteDockerApplicationRuntime result = new RemoteDockerApplicationRuntime(runtime);
    result.create(config, runtime.getProject());
    return result;
  }

  public void start() throws ServerRuntimeException {
    executeAgentTask(myContainer.startContainer());
  }

  public void attach() throws ServerRuntimeException {
    // If attaching throws, the semaphore is released before rethrowing, so a caller blocked in
    // wait4terminal does not wait forever.
    myAttachResult = RemoteDockerRuntimeUtil.executeAgentTask(() -> {
      try {
        return DockerRemoteUtilsKt.attach(myContainer);
      }
      catch (Exception e) {
        mySemaphore.up();
        throw new ServerRuntimeException(e);
      }
    });
    // Releases the semaphore once the attached process exits, whichever way the exit code future
    // completes, normally or exceptionally.
    myAttachResult.getExitCodePromise().whenComplete((e, t) -> mySemaphore.up());
  }

  /**
   * Attaches before starting the container; start then runs in a non-cancelable section, so
   * cancelling the current job cannot interrupt it once the attach has succeeded.
   */
  public void startAndAttach() throws ServerRuntimeException {
    attach();
    try (AccessToken ignore = Cancellation.withNonCancelableSection()) {
      start();
    }
  }

  /**
   * Output arrives through callbacks appended to the result as the command runs, and the exit code
   * is set only after the blocking wait returns; exec passes true where execWithoutTty passes
   * false.
   */
  public @NotNull ProcessOutput exec(String @NotNull [] command) throws IOException, ServerRuntimeException {
    final ProcessOutput result = new ProcessOutput();

    Integer exitCode = executeAgentTask(
      DockerRemoteUtilsKt.execCommand(
              myContainer,
              command,
              true,
              (out) -> result.appendStdout(out),
              (err) -> result.appendStderr(err)
             )
    );

    result.setExitCode(exitCode);
    return result;
  }

  /**
   * Like exec, but also passes the working directory and environment variables, with a null slot
   * before them.
   */
  public @NotNull ProcessOutput execWithoutTty(String @NotNull [] command,
                                               @Nullable String workingDir,
                                               @NotNull List<String> envVars) throws ServerRuntimeException {
    ProcessOutput result = new ProcessOutput();

    Integer exitCode = executeAgentTask(
      DockerRemoteUtilsKt.execCommand(
              myContainer,
              command,
              false,
              null,
              workingDir,
              envVars,
              (out) -> result.appendStdout(out),
              (err) -> result.appendStderr(err)
      )
    );


    result.setExitCode(exitCode);
    return result;
  }

  /**
   * Deploys the config with a path mapper built from the project and the runtime's account, blocks
   * until the deployment future completes, and keeps the container it created.
   */
  private void create(DockerAgentDeploymentConfig config, @Nullable Project project) throws ServerRuntimeException {
    DockerAgentPathMapper pathMapper = new DockerAgentPathMapperImpl(project, myRuntime.getAccount());
    DockerAgentDeployment deployment = getAgent().createDeployment(config, pathMapper);
    DockerImageBuilder<@NotNull DockerImageBuilderResult> obsoleteBuilder = new DockerDefaultImageBuilder(config, getAgent());

    DockerAgentApplication.ContainerUpdateResult result = executeAgentTask(deployment.deployAsync(obsoleteBuilder));
    myContainer = result.getCreatedAgentContainer();
  }

  /**
   * The container and its volumes are removed in the finally block, even when starting, attaching
   * or waiting throws.
   */
  public ProcessOutput startAndGetOutput() throws ServerRuntimeException, IOException {
    try {
      startAndAttach();
      return wait4AndGetOutput();
    }
    finally {
      removeContainerWithVolumes();
    }
  }

  /**
   * Failures are logged at info level and swallowed, so cleanup never throws to the caller; the
   * other removal method and stopContainerImmediate behave the same way.
   */
  public void removeContainer() {
    try {
      executeAgentTask(myContainer.deleteContainer());
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public void removeContainerWithVolumes() {
    try {
      executeAgentTask(myContainer.deleteContainerWithVolumes());
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  private void stopContainerImmediate() {
    try {
      executeAgentTask(myContainer.stopContainer());
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public <T> T executeAgentTask(CompletableFuture<T> future) throws ServerRuntimeException {
    return RemoteDockerRuntimeUtil.executeAgentTask(future);
  }

  public @NotNull InputStream getStdout() {
    return myAttachResult.getStdout();
  }

  public @NotNull InputStream getStderr() {
    return myAttachResult.getStderr();
  }

  public @NotNull OutputStream getStdin() {
    return myAttachResult.getStdin();
  }

  public @NotNull CompletableFuture<Integer> getExitCodePromise() {
    return myAttachResult.getExitCodePromise();
  }

  /**
   * Returns only after the semaphore taken at construction has been released by attach.
   */
  public void wait4terminal() {
    mySemaphore.waitFor();
  }

  public int wait4Exit() throws ServerRuntimeException {
    return executeAgentTask(myContainer.waitForExit());
  }

  /**
   * Both stream consumers start before the blocking exit wait, so stdout and stderr are read while
   * the container runs; the collected text is added only after the exit code is known.
   */
  public ProcessOutput wait4AndGetOutput() throws IOException, ServerRuntimeException {
    ProcessOutput result = new ProcessOutput();

    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    InputStreamConsumer stdoutConsumer = InputStreamConsumer.consume(myAttachResult.getStdout());
    InputStreamConsumer stderrConsumer = InputStreamConsumer.consume(myAttachResult.getStderr());

    // Cancelling the current progress indicator stops the container on a pooled thread, which lets
    // the blocking wait4Exit below return.
    if (indicator instanceof ProgressIndicatorEx) {
      ((ProgressIndicatorEx)indicator).addStateDelegate(new AbstractProgressIndicatorExBase() {
        @Override
        public void cancel() {
          ApplicationManager.getApplication().executeOnPooledThread(() -> stopContainerImmediate());
        }
      });
    }

    int exitCode = wait4Exit();
    result.setExitCode(exitCode);
    result.appendStdout(stdoutConsumer.wait4Result());
    result.appendStderr(stderrConsumer.wait4Result());
    return result;
  }

  public DockerAgentContainerInfo inspect() throws ServerRuntimeException {
    return myContainer.getInfo();
  }

  public RemoteDockerRuntime getDockerRuntime() {
    return myRuntime;
  }

  public DockerAgent getAgent() {
    return myRuntime.getAgent();
  }

  public DockerAgentContainer getAgentContainer() {
    return myContainer;
  }

  /**
   * Removes the container with its volumes even if the download throws, and passes no path filter.
   */
  public void downloadDirectoryAndRemove(String sourceDirPath,
                                         File targetDir,
                                         Map<String, String> remoteToLocalPathName,
                                         String machineName)
          throws IOException, ServerRuntimeException {
    try {
      downloadDirectory(sourceDirPath, targetDir, remoteToLocalPathName, machineName, null);
    } finally {
      removeContainerWithVolumes();
    }
  }

  public void downloadDirectory(@NotNull String resourcePath,
                                @NotNull File targetFile,
                                @Nullable Map<String, String> remoteToLocalPathName,
                                @Nullable String machineName,
                                @Nullable Predicate<String> remotePathFilter) throws IOException, ServerRuntimeException {
    RemoteDockerRuntimeUtil.download(myContainer, resourcePath, targetFile, remoteToLocalPathName, machineName, remotePathFilter);
  }

  public @NotNull static String replacePathPrefix(@NotNull String path, @NotNull String newPrefix) {
    return RemoteDockerRuntimeUtil.replacePathPrefix(path, newPrefix);
  }

  public String getContainerId() {
    return getAgentContainer().getContainerId();
  }

  /**
   * Resizes the TTY of this container, looked up by its id, through the agent.
   */
  public void setWindowSize(int columns, int rows) {
    getAgent().resizeContainerTty(myContainer.getContainerId(), columns, rows);
  }

  /**
   * Callback that createWithImageInitialization runs to supply a missing image before trying
   * again.
   */
  public interface ImageInitializer {
    void init() throws IOException, ServerRuntimeException;
  }

  public static RemoteDockerApplicationRuntime createWithImageInitialization(RemoteDockerRuntime dockerRuntime,
                                                                             DockerAgentDeploymentConfig config,
                                                                             ImageInitializer initializer)
          throws ServerRuntimeException, IOException {
    // A WrappedNotFoundException from the first create runs the initializer and then makes exactly
    // one more attempt; any failure in that second attempt reaches the caller.
    try {
      return RemoteDockerApplicationRuntime.create(dockerRuntime, config);
    } catch (WrappedNotFoundException e) {
      LOG.debug("Image {", Arrays.toString(config.getImageTags()), "} has not been found", e);
      // let the initializer provide the missing image, then retry
      initializer.init();
      return RemoteDockerApplicationRuntime.create(dockerRuntime, config);
    }
  }

  public static RemoteDockerApplicationRuntime createWithPullImage(RemoteDockerRuntime dockerRuntime,
                                                                   DockerAgentDeploymentConfig config)
          throws IOException, ServerRuntimeException {
    // Only a single tag is accepted: an empty array or two tags such as a and b throw IOException
    // before any pull, and otherwise tags[0] is the image that gets pulled.
    final String[] tags = config.getImageTags();
    if (tags.length != 1) {
      throw new IOException("Exactly one image tag or ID is required: " + Arrays.toString(tags));
    }
    return RemoteDockerApplicationRuntime.createWithImageInitialization(dockerRuntime,
                                                                        config,
                                                                        () -> dockerRuntime.pullImage(tags[0]));
  }
}
