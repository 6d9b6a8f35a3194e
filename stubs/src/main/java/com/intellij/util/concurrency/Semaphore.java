// Stand-in for the IDE platform's counting semaphore: down() takes, up() gives back, waitFor() waits for zero.
package com.intellij.util.concurrency;

public class Semaphore {
  private int count;

  public Semaphore() {}
  public Semaphore(int count) { this.count = count; }

  public synchronized void down() { count++; }

  public synchronized void up() {
    if (count > 0) count--;
    if (count == 0) notifyAll();
  }

  public synchronized void waitFor() {
    while (count > 0) {
      try { wait(); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }
  }

  public synchronized boolean waitFor(long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (count > 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return false;
      try { wait(left); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }
    return true;
  }
}
