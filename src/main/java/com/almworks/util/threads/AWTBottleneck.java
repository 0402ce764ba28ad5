package com.almworks.util.threads;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs a job on the Swing thread, coalescing bursts of requests into one run, with runs at least
 * the minimum period apart.
 */
public class AWTBottleneck {
  private final long myMinimumPeriod;
  private final Runnable myJob;
  private final Timer myTimer;
  private long myLastRun;
  private boolean myRequested;

  public AWTBottleneck(long minimumPeriod, Runnable job) {
    myMinimumPeriod = minimumPeriod;
    myJob = job;
    myTimer = new Timer((int) minimumPeriod, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runRequested();
      }
    });
    myTimer.setRepeats(false);
  }

  /** Runs the job as soon as the minimum period since the last run has passed. */
  public void request() {
    // For example, a period of 500 with the last run at 1000 and now 1200 gives a delay of 300;
    // long after the last run it gives 0.
    schedule(Math.max(0, myLastRun + myMinimumPeriod - System.currentTimeMillis()));
  }

  /** Runs the job a whole minimum period from now, so requests that follow are taken in too. */
  public void requestDelayed() {
    schedule(myMinimumPeriod);
  }

  private synchronized void schedule(long delay) {
    // A pending run takes in the request and keeps its time, so a burst runs the job once.
    if (myRequested && myTimer.isRunning())
      return;
    myRequested = true;
    myTimer.setInitialDelay((int) delay);
    myTimer.restart();
  }

  private void runRequested() {
    synchronized (this) {
      if (!myRequested)
        return;
      myRequested = false;
      myLastRun = System.currentTimeMillis();
    }
    // The job runs outside the lock with the request already cleared, so requests made during the
    // run schedule another one.
    myJob.run();
  }
}
