/*
 * Holds the port and folder mapping requests for a remote debug server and looks them up by id;
 * Builder collects requests and build copies them into a new request.
 */
package com.intellij.docker.remoteDebug;

import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteServerRequest {

  private final List<RemotePortRequest> myPortRequests;
  private final List<RemoteFolderRequest> myFolderRequests;

  /**
   * Both lists are copied, so later changes to the builder or to the caller's lists do not alter
   * this request.
   */
  public RemoteServerRequest(@NotNull List<RemotePortRequest> ports, @NotNull List<RemoteFolderRequest> folders) {
    myPortRequests = new ArrayList<>(ports);
    myFolderRequests = new ArrayList<>(folders);
  }

  /**
   * Each call returns a new array, so callers may modify it freely.
   */
  public RemotePortRequest[] getPortRequests() {
    return myPortRequests.toArray(new RemotePortRequest[0]);
  }

  public RemoteFolderRequest[] getFolderRequests() {
    return myFolderRequests.toArray(new RemoteFolderRequest[0]);
  }

  public @Nullable RemotePortRequest findMainDebugPortRequest() {
    // Matches the id that Builder.withMainPortMapping assigns.
    return findPortRequest("port.debugger");
  }

  public @Nullable RemotePortRequest findPortRequest(@NotNull String id) {
    // Duplicate ids are allowed; the first match in insertion order wins, and null is returned
    // when none matches.
    return ContainerUtil.find(myPortRequests, next -> id.equals(next.getId()));
  }

  public @Nullable RemoteFolderRequest findFolderRequest(@NotNull String id) {
    return ContainerUtil.find(myFolderRequests, next -> id.equals(next.getId()));
  }

  public static class Builder {
    private final List<RemotePortRequest> myPortRequests;
    private final List<RemoteFolderRequest> myFolderRequests;

    public Builder() {
      myPortRequests = new LinkedList<>();
      myFolderRequests = new LinkedList<>();
    }

    public Builder withMainPortMapping(@NotNull String presentableName) {
      // Calling this more than once adds several main mappings, but findMainDebugPortRequest
      // returns only the first.
      return withPortMapping(new RemotePortRequest("port.debugger", presentableName));
    }

    public Builder withPortMapping(@NotNull RemotePortRequest portRequest) {
      myPortRequests.add(portRequest);
      return this;
    }

    public Builder withFolderMapping(@NotNull RemoteFolderRequest folderMapping) {
      myFolderRequests.add(folderMapping);
      return this;
    }

    public RemoteServerRequest build() {
      return new RemoteServerRequest(myPortRequests, myFolderRequests);
    }
  }
}
