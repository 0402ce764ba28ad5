/*
 * Checks that AWTBottleneck coalesces requests: five requests in one event-thread task give one
 * run, and a request 100 ms later gives a second run at least 190 ms after the first. The runnable
 * asserts it runs on the event thread.
 */
package com.almworks.util;

import com.almworks.util.threads.AWTBottleneck;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AWTBottleneckTest {
  @Test
  public void burstsRunOnceAndRunsStayThePeriodApart() throws Exception {
    final List<Long> runs = new ArrayList<Long>();
    final AWTBottleneck bottleneck = new AWTBottleneck(200, new Runnable() {
      public void run() {
        assertTrue(EventQueue.isDispatchThread());
        runs.add(System.currentTimeMillis());
      }
    });
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < 5; i++)
          bottleneck.request();
      }
    });
    Thread.sleep(100);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        bottleneck.request();
      }
    });
    // One second is well past both runs at a 200 ms period.
    Thread.sleep(1000);
    assertEquals(2, runs.size());
    // 190 instead of 200 allows 10 ms of timer slack.
    assertTrue(runs.get(1) - runs.get(0) >= 190);
  }
}
