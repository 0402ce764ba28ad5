/*
 * Lets a user drag a window by pressing and dragging on one of its components. Pressing records
 * the pointer's screen position and the window's location. Each drag event then moves the window
 * by the pointer delta since the last event. The adapter registers itself on the component and is
 * reachable only through those registrations. Detaching the given lifespan removes both listeners.
 */
package com.almworks.tracklink.popup;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifespan;

public class DragAdapter implements MouseListener, MouseMotionListener {
  private boolean onPress = false;
  private Point startPoint = new Point();
  private Point startLocation = new Point();
  private Component myComponent;
  private Window myWindow;
  private Cursor myOldCursor;

  public static void attachToComponent(Component component, Window window, Lifespan lifespan) {
    // The created instance is kept alive only by the listener registrations made in the
    // constructor.
    new DragAdapter(component, window, lifespan);
  }


  private DragAdapter(Component component, Window window, Lifespan lifespan) {
    myComponent = component;
    myWindow = window;

    myComponent.addMouseListener(this);
    myComponent.addMouseMotionListener(this);

    lifespan.add(new Detach() {
      protected void doDetach() {
        myComponent.removeMouseListener(DragAdapter.this);
        myComponent.removeMouseMotionListener(DragAdapter.this);
      }
    });
  }

  public void mousePressed(MouseEvent e) {
    onPress = true;
    // The existing cursor is saved so mouseReleased can restore it.
    myOldCursor = myComponent.getCursor();
    myComponent.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    startPoint = e.getPoint();
    // Screen coordinates are needed because the component moves with the window, so
    // component-relative positions would not reflect how far the pointer moved.
    SwingUtilities.convertPointToScreen(startPoint, myComponent);
    // Recorded for any mouse button, but only a left-button drag moves the window.
    startLocation = myWindow.getLocation();
  }

  public void mouseReleased(MouseEvent e) {
    onPress = false;
    myComponent.setCursor(myOldCursor);
  }

  public void mouseDragged(MouseEvent e) {
    if (SwingUtilities.isLeftMouseButton(e) && onPress) {
      Point point = e.getPoint();
      SwingUtilities.convertPointToScreen(point, myComponent);

      int shiftX = point.x - startPoint.x;
      int shiftY = point.y - startPoint.y;
      // Example: pressed at screen (100,50) with the window at (300,200); dragging to (110,45)
      // moves the window to (310,195).
      Point p = new Point(startLocation.x + shiftX, startLocation.y + shiftY);
      myWindow.setLocation(p);

      // The base point is updated so the next event applies only its own small delta.
      startPoint = point;
      startLocation = p;
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }
}
