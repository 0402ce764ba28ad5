// Part of the tracker API stand-in: listeners by event class, each removed when its lifespan ends.
// Events come from the tracker application, so they are delivered later, on the Swing event thread.
package com.almworks.dup.util;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource {
  private final List<Entry> myEntries = new CopyOnWriteArrayList<Entry>();

  public <E> void addListener(Lifespan life, Class<E> eventClass, EventListener<? super E> listener) {
    final Entry entry = new Entry(eventClass, listener);
    myEntries.add(entry);
    life.add(new Detach() {
      protected void doDetach() {
        myEntries.remove(entry);
      }
    });
  }

  /** Delivers the event to the listeners of its class that are still there, later on the Swing event thread. */
  public void fire(final Object event) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        for (Entry entry : myEntries) {
          if (entry.myClass.isInstance(event) && myEntries.contains(entry))
            ((EventListener<Object>) entry.myListener).onEvent(event);
        }
      }
    });
  }

  private static class Entry {
    private final Class<?> myClass;
    private final EventListener<?> myListener;

    private Entry(Class<?> aClass, EventListener<?> listener) {
      myClass = aClass;
      myListener = listener;
    }
  }
}
