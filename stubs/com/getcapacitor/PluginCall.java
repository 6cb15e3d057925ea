// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
  /**
   * Keeps the outcome for tests to await, where Capacitor sends it to the web layer.
   */
  private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    outcome.complete(data);
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, Exception exception) {
    outcome.completeExceptionally(new Exception(message, exception));
  }

  public CompletableFuture<JSObject> getOutcome() {
    return outcome;
  }
}
