/*
 * A bounded back-and-forward history. Adding an item writes it at the current position and drops
 * any forward entries, and prev and next step through what was recorded. When the array is full,
 * the oldest entry is shifted out. prev and next do no bounds checks, so callers test hasPrev or
 * hasNext first.
 */
package com.almworks.tracklink.util;

public class HistoryStack<T> {
  private T[] myStack;
  private int mySize;
  private int myLimit = 0;
  private int myPosition = 0;

  public HistoryStack(int size) {
    mySize = size;
    myStack = (T[]) new Object[size];
  }

  public boolean hasNext() {
    return myPosition < myLimit;
  }

  public boolean hasPrev() {
    return myPosition > 0;
  }

  public T prev() {
    myPosition--;
    return myStack[myPosition];
  }

  public T next() {
    myPosition++;
    return myStack[myPosition - 1];
  }

  public void add(T item) {
    if (myPosition < mySize) {
      myStack[myPosition] = item;
      myPosition++;
    }
    else {
      // full: drop the oldest entry and append at the end
      System.arraycopy(myStack, 1, myStack, 0, mySize - 1);
      myStack[myPosition - 1] = item;
    }

    myLimit = myPosition;
  }

}
