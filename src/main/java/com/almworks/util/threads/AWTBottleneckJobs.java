/*
 * Subclasses supply update for a single job. addJob stores the job and asks the bottleneck to
 * schedule runJobs, which drains the pending jobs and calls update on each.
 */
package com.almworks.util.threads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects certain jobs until JRE is free and then executes them in an AWT queue.
 */
public abstract class AWTBottleneckJobs<T> {
  /**
   * A set, so an equal job added again before the next run produces only one update.
   */
  private final Set<T> myJobs = new HashSet<T>();
  private final Runnable myRunnable = new Runnable() {
    public void run() {
      runJobs();
    }
  };
  private final AWTBottleneck myBottleneck;

  public AWTBottleneckJobs(long delay) {
    myBottleneck = new AWTBottleneck(delay, myRunnable);
  }

  public void addJob(T job) {
    addJob(job, false);
  }

  public void addJobDelayed(T job) {
    addJob(job, true);
  }

  public void addJob(T job, boolean delayed) {
    synchronized(myJobs) {
      myJobs.add(job);
    }
    if (delayed) {
      myBottleneck.requestDelayed();
    } else {
      myBottleneck.request();
    }
  }

  public boolean removeJob(T job) {
    synchronized(myJobs) {
      return myJobs.remove(job);
    }
  }

  private void runJobs() {
    List<T> jobs;
    synchronized(myJobs) {
      if (myJobs.isEmpty())
        return;
      // Copying and clearing under the lock lets update run without holding it, so jobs added
      // during a run wait for a later request.
      jobs = new ArrayList<T>(myJobs);
      myJobs.clear();
    }
    executeJobs(jobs);
  }

  protected abstract void update(T job);

  private void executeJobs(List<T> jobs) {
    for (T job : jobs) {
      update(job);
    }
  }
}
