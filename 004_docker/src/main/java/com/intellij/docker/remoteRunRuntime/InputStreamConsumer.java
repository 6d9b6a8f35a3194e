package com.intellij.docker.remoteRunRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** Drains a container's output stream in the background, so that it never stalls on a full pipe; gives the text read. */
final class InputStreamConsumer {
  private final CompletableFuture<String> myResult;

  private InputStreamConsumer(CompletableFuture<String> result) {
    myResult = result;
  }

  static InputStreamConsumer consume(InputStream stream) {
    // supplyAsync starts reading at once on the common pool, before anyone waits for the result.
    return new InputStreamConsumer(CompletableFuture.supplyAsync(() -> {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // try-with-resources closes the stream when reading ends, whether or not it failed.
      try (stream) {
        stream.transferTo(out);
      }
      catch (IOException ignored) {
        // the stream closed with the container: what was read is the output
      }
      // The text is decoded only after the whole stream is read, so a character split between
      // reads comes out whole.
      return out.toString(StandardCharsets.UTF_8);
    }));
  }

  /** Waits until the stream ends. */
  String wait4Result() throws IOException {
    try {
      return myResult.get();
    }
    catch (InterruptedException e) {
      // The interrupt flag is restored, so code further up still sees the interruption.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    catch (ExecutionException e) {
      // The cause is passed on, so callers see the failure from reading rather than the future's
      // wrapper.
      throw new IOException(e.getCause());
    }
  }
}
