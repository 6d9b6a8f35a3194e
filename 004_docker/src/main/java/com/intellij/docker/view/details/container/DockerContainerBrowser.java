/*
 * Shows a browsable tree of a container's file system and lets the user download entries to a
 * local scratch directory, open files in the editor, or open a directory as a project. The
 * constructor builds the file chooser and chains disposal: runtime disposes the panel, and the
 * panel disposes the chooser. Toolbar and popup menu are installed later by init, which is handed
 * to the chooser as a callback. A download runs in a background task that keeps only the topmost
 * selected paths, copies each one, refreshes the virtual file system, and then selects the first
 * selected path in the Project view on the EDT.
 */
package com.intellij.docker.view.details.container;

import com.intellij.docker.DockerIcons;
import com.intellij.docker.DockerRootType;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.ijent.OpenProjectKt;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.ui.components.DockerDisposablePanel;
import com.intellij.docker.utils.RemoteDockerRuntimeUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.DefaultTreeExpander;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.ui.PopupHandler;
import com.intellij.util.OpenSourceUtil;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerContainerBrowser extends DockerDisposablePanel {

  private static final String TOOLBAR_PLACE = "DockerContainerBrowser#Toolbar";
  private static final String POPUP_PLACE = "DockerContainerBrowser#Popup";

  private static final Logger LOG = Logger.getInstance(DockerContainerBrowser.class);

  private final Project myProject;
  private final DockerApplicationRuntime myContainerRuntime;

  private final DockerFileChooser myFileChooser;
  /**
   * Volatile so that the write in dispose is seen by init on whichever thread runs the chooser
   * callback.
   */
  private volatile boolean myIsDisposed = false;

  public DockerContainerBrowser(@NotNull Project project, @NotNull DockerApplicationRuntime containerRuntime) {
    super(new BorderLayout());
    myProject = project;
    myContainerRuntime = containerRuntime;

    // init is passed as a callback instead of being called here, so the toolbar and popup are
    // built only when the chooser invokes it.
    myFileChooser = new DockerFileChooser(myProject, myContainerRuntime, true, () -> init());

    add(myFileChooser, BorderLayout.CENTER);
    // The panel is disposed together with the container runtime, and the chooser is disposed with
    // the panel.
    Disposer.register(containerRuntime, this);
    Disposer.register(this, myFileChooser);
  }

  private void init() {
    // If the callback fires after disposal, no actions or components are added to a disposed
    // panel.
    if (myIsDisposed) {
      return;
    }

    JTree tree = myFileChooser.getTree();

    DownloadAction downloadAction = new DownloadAction();
    ViewInEditorAction viewInEditorAction = new ViewInEditorAction();
    OpenProjectAction openProjectAction = new OpenProjectAction();

    DefaultActionGroup actions = new DefaultActionGroup(
      myFileChooser.createRefreshAction(),
      CommonActionsManager.getInstance().createCollapseAllAction(new DefaultTreeExpander(tree), tree),
      new Separator(),
      downloadAction,
      viewInEditorAction);
    // The last argument false makes the toolbar vertical, which suits its placement on the east
    // side.
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar(TOOLBAR_PLACE, actions, false);
    // Actions on the toolbar take their data context from the tree rather than from the toolbar
    // itself.
    actionToolbar.setTargetComponent(tree);

    // The popup also offers opening a directory as a project, which the toolbar does not.
    DefaultActionGroup popupMenu = new DefaultActionGroup(downloadAction, viewInEditorAction, openProjectAction);
    PopupHandler.installPopupMenu(tree, popupMenu, POPUP_PLACE);

    // The chooser's OK action reuses viewInEditor, which checks the selection again itself.
    myFileChooser.addOkAction(this::viewInEditor);

    add(actionToolbar.getComponent(), BorderLayout.EAST);
  }

  @Override
  public void dispose() {
    // Only sets the flag; the chooser is disposed through its Disposer registration.
    myIsDisposed = true;
  }

  private class DownloadAction extends DumbAwareAction {

    DownloadAction() {
      super(DockerBundle.messagePointer("DockerContainerBrowser.DownloadAction.text"),
            DockerBundle.messagePointer("DockerContainerBrowser.DownloadAction.description"),
            AllIcons.Actions.Download);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      // Enabled for any non-empty selection, directories included.
      e.getPresentation().setEnabled(hasSelectedFiles());
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      // update reads the chooser's tree selection, so it runs on the EDT.
      return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      download();
    }
  }

  private class OpenProjectAction extends DumbAwareAction {

    OpenProjectAction() {
      super(DockerBundle.message("group.Docker.RemoteServers.OpenProject.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      VirtualDirectoryImpl directory = getSelectedDirectory();
      if (directory == null) {
        return;
      }
      // Translates the local virtual directory into the path it has inside the container before
      // opening it there.
      String containerPath = myFileChooser.getFileSystem().getPathInsideContainer(directory);
      OpenProjectKt.openProjectUnderModalProgress(
        myContainerRuntime.getAgentContainer(),
        containerPath,
        myContainerRuntime.getServer()
      );
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      e.getPresentation().setIcon(DockerIcons.Docker);
      // Hidden, not just disabled, unless exactly one directory is selected.
      e.getPresentation().setEnabledAndVisible(getSelectedDirectory() != null);
    }
  }

  private boolean hasSelectedFiles() {
    return myFileChooser.getSelectedFiles().length > 0;
  }

  private void download() {
    // The selection is read before the background task starts, so the task works on a snapshot. An
    // empty selection starts no task.
    List<String> selectedPaths = myFileChooser.getSelectedPaths();
    if (!selectedPaths.isEmpty()) {
      Task.Backgroundable downloadTask = new Task.Backgroundable(
        myProject, DockerBundle.message("DockerContainerBrowser.downloadTask.title"), false
      ) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          download(selectedPaths);
        }
      };
      ProgressManager.getInstance().run(downloadTask);
    }
  }

  /**
   * For example, a selection of /a, /a/b and /c gives /a and /c. If the order is /a/b then /a,
   * adding /a removes /a/b. The appended slash keeps /ab from counting as inside /a. Exact
   * duplicates are both kept.
   */
  private void download(@NotNull List<String> selectedPaths) {
    // keep only the topmost paths, nested selections are downloaded with their parents
    List<String> sourcePaths = new LinkedList<>();
    for (String selectedPath : selectedPaths) {
      boolean add = true;
      for (Iterator<String> iterator = sourcePaths.iterator(); iterator.hasNext(); ) {
        String sourcePath = iterator.next();
        if (selectedPath.startsWith(sourcePath + "/")) {
          add = false;
          break;
        }
        else if (sourcePath.startsWith(selectedPath + "/")) {
          iterator.remove();
        }
      }
      if (add) {
        sourcePaths.add(selectedPath);
      }
    }
    File targetDirectory = doDownload(sourcePaths);

    LocalFileSystem fs = LocalFileSystem.getInstance();
    // selectedPaths is non-empty because the caller checks it. The first selected path is used
    // even when it was nested, because its parent's download contains it.
    VirtualFile targetFile = getTargetFile(fs, targetDirectory, selectedPaths.get(0));
    if (targetFile != null) {
      // Project view work is posted to the EDT. requireNonNull throws if the Project tool window
      // is absent.
      ApplicationManager.getApplication().invokeLater(
        () -> Objects.requireNonNull(ToolWindowManager.getInstance(myProject).getToolWindow("Project")).activate(() -> {
          ProjectView projectView = ProjectView.getInstance(myProject);
          projectView.changeView("ProjectPane");
          projectView.select(null, targetFile, true);
        })
      );
    }
  }

  private @NotNull File doDownload(@NotNull List<String> sourcePaths) {
    // Downloads go under the Docker scratch root, in a subdirectory named after the sanitized
    // container name, so each container gets its own folder.
    File targetDirectory =
      new File(FileUtil.toSystemDependentName(ScratchFileService.getInstance()
                                                .getRootPath(DockerRootType.getInstance()) + "/" + myFileChooser.getSanitizedContainerName()));
    for (String sourcePath : sourcePaths) {
      download(sourcePath, targetDirectory);
    }
    // Refreshes asynchronously after all copies, so the new files become visible to the IDE.
    VirtualFileManager.getInstance().refreshWithoutFileWatcher(true);

    return targetDirectory;
  }

  private void download(@NotNull String sourcePath, @NotNull File targetDirectory) {
    // Failures are only logged at debug level, so one failed path does not stop the rest and
    // nothing is shown to the user.
    try {
      RemoteDockerRuntimeUtil.download(
        myContainerRuntime.getAgentContainer(),
        sourcePath, targetDirectory,
        DockerContainerBrowser::toRelativeLocalPath,
        null, null
      );
    }
    catch (IOException | ServerRuntimeException e) {
      LOG.debug(e);
    }
  }

  private static @NotNull String toRelativeLocalPath(@NotNull String remotePath) {
    // Drops the first character, the leading slash, so container paths are mirrored under the
    // target directory. For example, /etc/hosts becomes etc/hosts, or etc\hosts on Windows.
    return FileUtil.toSystemDependentName(remotePath.substring(1));
  }

  private static @Nullable VirtualFile getTargetFile(@NotNull LocalFileSystem localFileSystem, @NotNull File targetDirectory, @NotNull String sourcePath) {
    // Returns null when the file is not found locally, for example after a failed download. In
    // that case the caller skips the Project view selection.
    return localFileSystem.refreshAndFindFileByIoFile(new File(targetDirectory, toRelativeLocalPath(sourcePath)));
  }

  private class ViewInEditorAction extends DumbAwareAction {

    ViewInEditorAction() {
      super(DockerBundle.messagePointer("DockerContainerBrowser.ViewInEditorAction.text"),
            DockerBundle.messagePointer("DockerContainerBrowser.ViewInEditorAction.description"),
            AllIcons.Actions.Preview);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      // Enabled only when the selection is non-empty and contains no directories.
      e.getPresentation().setEnabled(hasOnlyFilesSelected());
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.EDT;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      viewInEditor();
    }
  }

  private boolean hasOnlyFilesSelected() {
    return hasOnlyFilesSelected(myFileChooser.getSelectedFiles());
  }

  private static boolean hasOnlyFilesSelected(VirtualFile @NotNull [] selectedFiles) {
    // An empty selection counts as false, so nothing is opened.
    if (selectedFiles.length <= 0) {
      return false;
    }
    for (VirtualFile selectedFile : selectedFiles) {
      if (selectedFile.isDirectory()) {
        return false;
      }
    }
    return true;
  }

  private void viewInEditor() {
    VirtualFile[] selectedFiles = myFileChooser.getSelectedFiles();
    // Checked again here because the OK action reaches this method without going through update.
    if (hasOnlyFilesSelected(selectedFiles)) {
      OpenSourceUtil.navigate(
        true,
        true,
        ContainerUtil.map(selectedFiles, file -> new OpenFileDescriptor(myProject, file))
      );
    }
  }

  private @Nullable VirtualDirectoryImpl getSelectedDirectory() {
    VirtualFile[] files = myFileChooser.getSelectedFiles();

    // Null unless the selection is exactly one entry and that entry is a directory.
    if (files.length != 1 || !files[0].isDirectory()) {
      return null;
    }

    return (VirtualDirectoryImpl)files[0];
  }
}
