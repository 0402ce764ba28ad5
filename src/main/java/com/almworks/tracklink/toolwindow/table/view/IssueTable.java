/*
 * Builds the issue view: a headerless, single-column JTable in a scroll pane, plus a search field
 * whose text becomes the model's filter string. Any edit to the search document saves the current
 * selection into the model and then sets the filter. After each table model change, the table
 * reselects the position the model reports, or the first visible one, and scrolls to it. Keys
 * typed into the table are partly passed on to the search field. Arrow keys, clicks in the
 * renderer's expand area and double clicks collapse or expand collection rows.
 */
package com.almworks.tracklink.toolwindow.table.view;

import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.IssueTableModel;
import com.almworks.tracklink.toolwindow.table.model.TableAbstractRow;
import com.almworks.tracklink.toolwindow.table.model.TableCollectionRow;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class IssueTable {

    private final MyTable            myTable;
    private final JScrollPane        myScrollPanel;
    private final JTextField         mySearchField;
    private final Document           myDocument;
    private IssueTableModel myModel;
    private IssueTableCellRenderer myRenderer;

    //-- init methods ------------------------------------------------------------------
    public IssueTable(IssueTableModel model) {
        myModel = model;
        DefaultTableColumnModel tableColModel = new DefaultTableColumnModel();
        myTable = new MyTable(model, tableColModel);
        myScrollPanel = new JScrollPane(myTable);
        mySearchField = new JTextField();
        myDocument = mySearchField.getDocument();
        initFrame();
        initTableAppearence();
    }
    //----------------------------------------------------------------------------------

    private void initFrame() {
        // Every edit to the search text goes to the model as the new filter; arrow, Enter and
        // Escape keys in the field send focus back to the table.
        myDocument.addDocumentListener(new FilterModelHandler());
        mySearchField.addKeyListener(new SearchFieldKeyHandler());
    }

    //-- table appearance ------------------------------------------------------------------
    private void initTableAppearence() {
        TableColumnModel cm = myTable.getColumnModel();
        // Model column 0 with an initial width of 100 is the only column; its renderer also
        // supplies the expand area used for mouse hits.
        TableColumn columnLeft = new TableColumn(0, 100);
        cm.addColumn(columnLeft);
        myRenderer = new IssueTableCellRenderer(myModel, myTable);
        columnLeft.setCellRenderer(myRenderer);
        columnLeft.setHeaderValue(myTable.getModel().getColumnName(0));
    }
    //----------------------------------------------------------------------------------

    public JComponent getComponent() {
        return myScrollPanel;
    }

    public JComponent getTable() {
        return myTable;
    }

    public JComponent getSearchField() {
        return mySearchField;
    }

    public int getSingleSelection() {
        return myTable.getSelectedRow();
    }

    /**
     * Nothing is saved when no row is selected (-1); the flag is passed straight to the model's
     * setSelectedPos.
     */
    private void storeSelection(boolean storeCollectionSelection) {
        int selectedRow = getSingleSelection();
        if (selectedRow != -1)
            myModel.setSelectedPos(selectedRow, storeCollectionSelection);
    }

    /**
     * Only ArtifactCollectionRow instances are affected and other rows are ignored; a real change
     * makes the collection refilter and fire a data change on its model.
     */
    private void setCollectionExpansion(TableAbstractRow row, boolean expand) {
        if (row instanceof ArtifactCollectionRow) {
            TableCollectionRow collection = (TableCollectionRow) row;
            collection.setCollectionExpanded(expand);
        }
    }

    private void toggleCollectionExpansion(TableAbstractRow row) {
        if (row instanceof ArtifactCollectionRow) {
            TableCollectionRow collection = (TableCollectionRow) row;
            collection.setCollectionExpanded(!collection.isCollectionExpanded());
        }
    }

    /**
     * Any of Ctrl, Shift, Alt or Meta counts, so a key pressed with any of them is not appended to
     * the search text.
     */
    private boolean isModifier(InputEvent e) {
        return e.isControlDown() || e.isShiftDown() || e.isAltDown() || e.isMetaDown();
    }

    //-- private classes -------------------------------------------------------------------
    private class FilterModelHandler implements DocumentListener {

        /**
         * Saves the selection before setting the filter, so the model holds the position while the
         * rows change; the whole document text is read again rather than only the changed part.
         */
        public void insertUpdate(DocumentEvent e) {
            Document doc = e.getDocument();
            storeSelection(false);
            try {
                String filter = doc.getText(0, doc.getLength());
                myModel.setFilterString(filter);
            } catch (BadLocationException e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Removals and attribute changes are handled the same way as insertions: the full text is
         * read again.
         */
        public void removeUpdate(DocumentEvent e) {
            insertUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
            insertUpdate(e);
        }
    }
    //--------------------------------------------------------------------------------------

    private class SearchFieldKeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            // Enter and Escape both return focus to the table; Up and Down move focus and then
            // replay the same key, so one press also moves the table's selection.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    myTable.requestFocus();
                case KeyEvent.VK_ENTER:
                    myTable.requestFocus();
                    break;
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                    // The key is replayed only when the focus request does not fail at once;
                    // otherwise it is dropped.
                    if (myTable.requestFocusInWindow()) {
                        myTable.processKeyEvent(e);

                    }
                    break;
            }
        }
    }
    //------------------------------------------------------------------------------------------
    private class MyTable extends JTable {

        public MyTable(TableModel dm, TableColumnModel cm) {
            super(dm, cm);
            // Single selection matches getSingleSelection, which reads just one row index.
            getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            getSelectionModel().addListSelectionListener(
                    new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {

                        }
                    });
            setFocusable(true);
            setTableHeader(null);
            setShowGrid(false);
            setIntercellSpacing(new Dimension(0, 0));
            addMouseListener(new MyMouseAdapter());
            addKeyListener(new MyKeyAdapter());
        }

        /**
         * Overriding the protected method here lets the enclosing class's search-field handler
         * call it on myTable.
         */
        protected void processKeyEvent(KeyEvent event)
        {
            super.processKeyEvent(event);
        }

        /**
         * Runs after each model change, so the stored row, or the first visible one, is selected
         * again once the rows are rebuilt.
         */
        public void tableChanged(TableModelEvent e) {
            super.tableChanged(e);
            restoreSelection(true);
        }

        /**
         * Uses the model's stored position if there is one, else the first visible position when
         * there is at least one collection; if both give -1, the selection is left as it is.
         */
        public void restoreSelection(boolean findParent) {
            int newSelectedPos = myModel.getSelectedPos(findParent);
            int newPos = -1;
            if (newSelectedPos != -1) {
                newPos = newSelectedPos;
            } else {
                // search for the first selectable row
                if (myModel.getCollectionSize() > 0) {
                    myModel.getCollectionByRow(0);
                    newPos = myModel.findFirstVisiblePos();
                }
            }

            if (newPos != -1) {
                getSelectionModel().setSelectionInterval(newPos, newPos);
                // Assumes every row has the same height: with 20-pixel rows, position 3 scrolls
                // the band from y 60 to 80 into view.
                Rectangle rectangle = new Rectangle(0, getRowHeight() * newPos, getWidth(), getRowHeight());
                scrollRectToVisible(rectangle);
            }
        }

        private class MyKeyAdapter extends KeyAdapter {
            public void keyPressed(KeyEvent event) {
                // Saves the selection before any key can change the rows, for example by
                // collapsing or by adding a filter character.
                storeSelection(true);
                int code = event.getKeyCode();
                switch (code) {
                    case KeyEvent.VK_ENTER:

                        break;
                    case KeyEvent.VK_BACK_SPACE:
                        try {
                            // Backspace in the table removes the last search character; that edits
                            // the document, so the rows are filtered again through
                            // FilterModelHandler.
                            if (myDocument.getLength() > 0)
                                myDocument.remove(myDocument.getLength() - 1, 1);
                        } catch (BadLocationException e) {
                            assert false : "Wrong remove of first char : length = 0";
                        }
                        break;
                    case KeyEvent.VK_LEFT:
                        // Left passes the collection the model looks up for the selected row,
                        // while Right acts only when the row at that position is itself a
                        // collection.
                        if (getSingleSelection() != -1) {
                            setCollectionExpansion(myModel.getCollectionByRow(getSingleSelection()), false);
                        }
                        break;
                    case KeyEvent.VK_RIGHT:
                        if (getSingleSelection() != -1) {
                            setCollectionExpansion(myModel.getRowByPosition(getSingleSelection()), true);
                        }
                        break;
                    default:
                        char c = event.getKeyChar();
                        if (!isModifier(event)) {
                            // Printable characters with no modifier move focus to the search field
                            // and are appended at its end; for example, typing a with the filter
                            // fo makes the filter foa.
                            if (!event.isActionKey() && !Character.isISOControl(c)) {
                                mySearchField.requestFocus();
                                try {
                                    myDocument.insertString(myDocument.getLength(), "" + c, null);
                                } catch (BadLocationException e) {
                                    assert false : "Wrong insert params";
                                }
                            }
                        } else {
                            // Ctrl+F focuses the search field and selects its text so that typing
                            // replaces it; Ctrl+D clears the text and so the filter.
                            if (event.isControlDown()) {
                                if (event.getKeyCode() == KeyEvent.VK_F) {
                                    mySearchField.requestFocus();
                                    mySearchField.selectAll();
                                } else if (event.getKeyCode() == KeyEvent.VK_D) {
                                    mySearchField.setText("");
                                }
                           }
                        }
                }
            }
        }

    }
    //---------------------------------------------------------------------------------------
    private class MyMouseAdapter extends MouseAdapter {

        /**
         * The previous unmatched click, used to pair clicks into a double click; it is reset to
         * null after a pair, so a third click starts a new pair.
         */
        private MouseEvent myLastEvent = null;

        public void mouseClicked(MouseEvent e) {
            processMouseEvent(e);
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        private boolean isDoubleClick(MouseEvent event) {
            // A double click needs the same x and y as the previous click and less than 500 ms
            // between them; for example, clicks at one point at 1000 ms and 1400 ms count, while
            // 1000 ms and 1600 ms do not.
            if (myLastEvent != null
                    && myLastEvent.getX() == event.getX()
                    && myLastEvent.getY() == event.getY()
                    && event.getWhen() - myLastEvent.getWhen() < 500) {
                myLastEvent = null;
                return true;
            } else {
                myLastEvent = event;
                return false;
            }
        }

        private boolean inRect(MouseEvent e) {
            Rectangle rect = myRenderer.getExpandRect();
            // Only the x coordinate is checked, with strict bounds, so the expand area acts as a
            // vertical strip across every row.
            return rect.getX() < e.getX() && rect.getMaxX() > e.getX();
        }

        private void processMouseEvent(MouseEvent e) {
            IssueTableModel model = (IssueTableModel) myTable.getModel();
            int rowAtPoint = myTable.rowAtPoint(e.getPoint());
            TableAbstractRow row = model.getRowByPosition(rowAtPoint);

            boolean inRect = inRect(e);
            // A click in the expand area leaves the selection unchanged; any other click selects
            // the row under the pointer.
            if (!inRect)
                myTable.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
            storeSelection(! inRect);

            // Expand-area clicks toggle at once and, because of the short-circuit, never call
            // isDoubleClick, so they are never counted toward a double click.
            if (inRect || isDoubleClick(e)) {
                toggleCollectionExpansion(row);
            }
        }
    }
    //---------------------------------------------------------------------------------------
}
