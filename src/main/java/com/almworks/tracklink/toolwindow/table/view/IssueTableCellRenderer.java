/*
 * Paints the rows of a two-level issue table straight onto a Graphics and builds their tooltips.
 * getTableCellRendererComponent records the row, the selection-dependent colors, the focus border
 * and the cell rectangle, and paint then draws either an artifact row (bug or stack-trace icon,
 * optional id, text with filter highlights) or a collection row (expand or collapse icon plus bold
 * title). updateUI derives the row height, text baseline, icon column width and colors from the
 * look-and-feel and pushes the row height and table UI onto the table. getToolTipText reads the
 * row and rectangle stored by the most recent getTableCellRendererComponent call.
 */
package com.almworks.tracklink.toolwindow.table.view;

import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.almworks.tracklink.toolwindow.table.model.IssueTableModel;
import com.almworks.tracklink.toolwindow.table.model.TableAbstractRow;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.util.ui.ColorUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.TableUI;
import javax.swing.table.TableCellRenderer;

public class IssueTableCellRenderer extends JComponent implements TableCellRenderer {
	protected static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	private static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

	/**
	 * Pixel gap added after the id column's width.
	 */
	public static final int MIN_DISTANCE = 3;

	public static final Icon BUG_ICON = PluginIcons.BUG;
	public static final Icon STACK_TRACE_ICON = PluginIcons.BUG_STACKTRACE;

	private Color myFirstBgColor;
	private Color mySecondBgColor;

	private Color myTableForeground;

	private Color myIDColor;
	private Color myIDSelectionColor;
	private Color myIDNonSelectionColor;

	/**
	 * The id is drawn only while its width stays under this share of the cell; a 400px cell allows
	 * ids narrower than 120px.
	 */
	public static final float MAX_ID_RATIO = 0.3f;

	private TableAbstractRow myRow;
	private final IssueTableModel myModel;

	private Rectangle myRect;


	/**
	 * Width of '0' in the current font, used as the per-character width when sizing the id column
	 * and wrapping tooltip lines.
	 */
	private int myMaxCharWidth = 0;

	private boolean myIsFontMetricsChanged = true;

	private FontMetrics myFontMetrics;
	private Font myFont;
	private JTable myTable;

	/**
	 * Horizontal span of the expand icon, centered in the icon column, with full row height;
	 * exposed through getExpandRect.
	 */
	private Rectangle myExpandRect;
	private Color foregroundColor;
	private Color backgroundColor;
	private int myFontBaseLine;
	private int myRowHeight;
	private int myIconMaxWidth;
	private Icon myExpandIcon;

	private Icon myCollapseIcon;



	/**
	 * myTable must be assigned before updateUI runs, because updateUI reads and changes the table.
	 */
	public IssueTableCellRenderer(IssueTableModel model, JTable table) {
		myModel = model;
		myTable = table;
		updateUI();
	}

	public void setTable(JTable table) {
		myTable = table;
	}

	public Rectangle getExpandRect() {
		return myExpandRect;
	}

	/**
	 * Rows other than artifact rows get column 1 text unchanged.
	 */
	public String getToolTipText() {
		String toolTip = myRow.getColumn(1);
		if (myRow instanceof ArtifactInfoRow) {
			ArtifactInfoRow air = (ArtifactInfoRow) myRow;
			if (myModel.isFiltering()) {
				// Each filter match inside the excerpts from getFoundPlaces is wrapped in a
				// highlight span; $0 inserts the whole match.
				Matcher matcher = myModel.getFilterPattern().matcher(getFoundPlaces(air));
				return "<html>" + matcher.replaceAll("<span style=\"background-color:" +
						ColorUtil.SEARCH_HIGLIGHT_BACKCOLOR_LITERAL + ";" +
						" color:#FFFFFF;\">$0</span>") + "</html>";
			} else {

				int lenght = toolTip.length();
				// Characters per tooltip line: a 300px cell with a 7px '0' gives 42.
				int lineWidth = (int) myRect.getWidth() / myMaxCharWidth;
				int pos = 0;
				StringBuffer sb = new StringBuffer("<html>");
				sb.append(String.format("<b>%s</b><br>", StringUtil.escapeXml(air.getColumn(0))));
				// wrap the text at the first space after each cell-wide chunk
				while (pos < lenght) {
					// With lineWidth 42 and a 100-character text, a space at index 45 ends the
					// first line at 45 and the next search starts from 46 + 42 = 88; if no space
					// follows, the rest of the text becomes one line.
					if (pos + lineWidth < lenght) {
						int firstSpace = toolTip.indexOf(' ', pos + lineWidth);
						if (firstSpace != -1) {
							sb.append(StringUtil.escapeXml(toolTip.substring(pos, firstSpace)));
							// The space itself ends the line, so the next chunk starts after it.
							pos = firstSpace + 1;
						} else {
							sb.append(StringUtil.escapeXml(toolTip.substring(pos, lenght)));
							pos = lenght;
						}
					} else {
						sb.append(StringUtil.escapeXml(toolTip.substring(pos, lenght)));
						pos = lenght;
					}
					// Every chunk, including the last, is closed by a line break.
					sb.append("<br>");
				}
				sb.append("</html>");
				return sb.toString();
			}
		}
		return toolTip;
	}


	private Border myBorder = null;

	/**
	 * Draws the whole string first, then overpaints each match with a highlight box the full cell
	 * height, placed after the width of the text before the match; returns xPos unchanged.
	 */
	private int paintFilteringText(Graphics g, int xPos, String outstr, Color forecolor) {
		g.setColor(forecolor);
		g.drawString(outstr, xPos, myFontBaseLine);
		if (myModel.isFiltering()) {
			Matcher matcher = myModel.getFilterPattern().matcher(outstr);
			int start = 0;
			while (matcher.find(start)) {
				String toPrint = outstr.substring(matcher.start(0), matcher.end(0));
				String beforePrint = outstr.substring(0, matcher.start(0));
				int printPos = xPos + myFontMetrics.stringWidth(beforePrint);
				g.setColor(ColorUtil.SEARCH_HIGLIGHT_BACKCOLOR);
				g.fillRect(printPos, 0, myFontMetrics.stringWidth(toPrint), myRect.height);
				g.setColor(ColorUtil.SEARCH_HIGLIGHT_FORECOLOR);
				g.drawString(toPrint, printPos, myFontBaseLine);
				start = matcher.end(0);
			}
			g.setColor(forecolor);
		}
		return xPos;
	}


	/**
	 * Fills the background, then paints any focus border on a copy of the Graphics so the copy can
	 * be disposed; rows of any other type get only background and border.
	 */
	public void paint(Graphics graphics) {
		Graphics borderGraphics = myBorder != null ? graphics.create() : graphics;
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (myBorder != null) {
			myBorder.paintBorder(this, borderGraphics, 0, 0, getWidth(), getHeight());
			borderGraphics.dispose();

		}

		int rightEdge = 0;

		if (myRow instanceof ArtifactInfoRow) {

			graphics.setColor(foregroundColor);
			paintArtifactRow(graphics);
			return;
		}
		if (myRow instanceof ArtifactCollectionRow) {
			paintCollectionRow(graphics);
			return;
		}
	}

	private void paintArtifactRow(Graphics graphics) {
		int rightEdge = 0;
		String outstr;
		ArtifactInfoRow air = (ArtifactInfoRow) myRow;
		Icon toPrint = null;
		// Artifacts with a stack trace get the stack-trace icon, all others the bug icon.
		toPrint = air.hasStackTrace() ? STACK_TRACE_ICON : BUG_ICON;
		drawIcon(toPrint, graphics);
		// Text starts after the fixed icon column, so rows line up whatever icon they show.
		rightEdge += myIconMaxWidth;

		ArtifactInfoRow row = (ArtifactInfoRow) myRow;

		// Width comes from the parent's column 0 width in characters: 8 characters with a 7px '0'
		// plus MIN_DISTANCE gives 59px, so ids within one collection align.
		int idWidth = getIdWidth(row);
		// the id is shown only if there is enough space
		if (idWidth < MAX_ID_RATIO * getWidth()) {
			outstr = row.getColumn(0);
			paintFilteringText(graphics, rightEdge, outstr, myIDColor);
			rightEdge += idWidth;
		}


		outstr = row.getColumn(1);
		paintFilteringText(graphics, rightEdge, outstr, foregroundColor);

		// Resolved items are struck through at half the row height across the text width, except
		// while filtering, so the line does not cross highlights.
		if (row.isResolved() && !myModel.isFiltering()) {
			int height = myRowHeight / 2;
			graphics.drawLine(rightEdge, height, rightEdge + myFontMetrics.stringWidth(outstr), height);
		}
	}

	private void paintCollectionRow(Graphics graphics) {
		int rightEdge = 0;
		Icon toPrint;
		boolean isExpanded = ((ArtifactCollectionRow) myRow).isCollectionExpanded();
		toPrint = isExpanded ? myExpandIcon : myCollapseIcon;
		drawIcon(toPrint, graphics);
		// Title begins 2px right of the expand icon's right edge.
		rightEdge += myExpandRect.x + myExpandRect.width + 2;
		ArtifactCollectionRow row = (ArtifactCollectionRow) myRow;
		String outstr;
		graphics.setFont(myFont.deriveFont(Font.BOLD));
		outstr = row.getColumn(0);
		graphics.setColor(foregroundColor);
		graphics.drawString(outstr, rightEdge, myFontBaseLine);

		// The font goes back to plain so that the bold title font does not stay set on the
		// Graphics.
		graphics.setFont(myFont.deriveFont(Font.PLAIN));
	}

	/**
	 * Centers the icon vertically in the row and horizontally in the icon column; a 16px icon in a
	 * 20px row is drawn at y = 2.
	 */
	private void drawIcon(Icon toPrint, Graphics graphics) {
		assert toPrint != null;
		int height = toPrint.getIconHeight();
		int width = toPrint.getIconWidth();
		height = (myRowHeight - height) / 2;
		width = (myIconMaxWidth - width) / 2;
		toPrint.paintIcon(this, graphics, width, height);
	}

	private int getIdWidth(ArtifactInfoRow row) {
		return row.getParent().getColuntWidth(0) * myMaxCharWidth + MIN_DISTANCE;
	}

	private void setFontDisplayMetrics(Font font) {
		setFont(font);
		myFont = font;
		myFontMetrics = getFontMetrics(font);
		myMaxCharWidth = myFontMetrics.charWidth('0');
	}

	private Color myTableSelectionForeground;
	private Color myTableSelectionBackground;

	/**
	 * Selected cells use the table's selection colors; other cells alternate between the two
	 * backgrounds by even or odd row index. value must be a TableAbstractRow or the cast fails.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		if (isSelected) {
			foregroundColor = myTableSelectionForeground;
			backgroundColor = myTableSelectionBackground;
			myIDColor = myIDSelectionColor;
		} else {
			foregroundColor = myTableForeground;
			backgroundColor = row % 2 == 0 ? myFirstBgColor : mySecondBgColor;
			myIDColor = myIDNonSelectionColor;
		}

		if (hasFocus) {
			myBorder = null;
			if (isSelected) {
				// The selected-focus border is preferred, with the plain focus border as the
				// fallback when the look-and-feel has none.
				myBorder = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
			}
			if (myBorder == null) {
				myBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
			}
			setBorder(myBorder);
		} else {
			setBorder(getNoFocusBorder());
			myBorder = null;
		}
		myRow = (TableAbstractRow) value;

		// Cell bounds without intercell spacing, used for the highlight box height and the tooltip
		// line width.
		myRect = table.getCellRect(row, column, false);
		return this;
	}

	private static Border getNoFocusBorder() {
		if (System.getSecurityManager() != null) {
			return SAFE_NO_FOCUS_BORDER;
		}
		return noFocusBorder;
	}

	public String toString() {
		return "IssueTableCellRenderer{}";
	}

	/**
	 * Recomputes every cached metric and color, so it must run again whenever the look-and-feel or
	 * table font changes.
	 */
	public void updateUI() {
		super.updateUI();
		myExpandIcon = (Icon) UIManager.get("Tree.expandedIcon");
		myCollapseIcon = (Icon) UIManager.get("Tree.collapsedIcon");
		setFontDisplayMetrics(UIManager.getFont("Table.font"));
		// Row height is the tallest of the font, the expand icon and both bug icons.
		myRowHeight = Math.max(Math.max(myFontMetrics.getHeight(), myExpandIcon.getIconHeight()),
				Math.max(BUG_ICON.getIconHeight(), STACK_TRACE_ICON.getIconHeight()));
		myIconMaxWidth = Math.max(myExpandIcon.getIconHeight(),
				Math.max(BUG_ICON.getIconHeight(), STACK_TRACE_ICON.getIconHeight()));

		myTable.setRowHeight(myRowHeight);
		// Centers text vertically: a 20px row with a 16px font of ascent 12 puts the baseline at
		// 14.
		myFontBaseLine = myFontMetrics.getAscent() + (myRowHeight - myFontMetrics.getHeight()) / 2;
		int width = myExpandIcon.getIconWidth();
		int xPos = (myIconMaxWidth - width) / 2;
		myExpandRect = new Rectangle(xPos, 0, width, myRowHeight);


		// Reinstalls the table's UI delegate from the current look-and-feel before the table
		// colors below are read.
		myTable.setUI((TableUI) UIManager.getUI(myTable));

		myTableForeground = myTable.getForeground();

		myFirstBgColor = myTable.getBackground();
		// The alternate stripe is the background moved 10% toward the foreground.
		mySecondBgColor = ColorUtil.between(myFirstBgColor, myTableForeground, 0.1f);

		myTableSelectionBackground = myTable.getSelectionBackground();
		myTableSelectionForeground = myTable.getSelectionForeground();

		// Id colors are muted blends, so ids read as secondary to the row text.
		myIDSelectionColor = ColorUtil.between(myTableSelectionForeground, myTableSelectionBackground, 0.25f);
		myIDNonSelectionColor = ColorUtil.between(myTableForeground, myFirstBgColor, 0.35f);
	}

	//-------------------------------------------------- Overriden performance methods

	public void invalidate() {
	}

	public void validate() {
	}

	public void revalidate() {
	}

	public void repaint(long tm, int x, int y, int width, int height) {
	}

	public void repaint(Rectangle r) {
	}

	public void repaint() {
	}

	/**
	 * Builds excerpts of the row text around each filter match, separated by line breaks.
	 */
	public String getFoundPlaces(ArtifactInfoRow row) {
		// Returns null when not filtering; getToolTipText calls this only while filtering.
		if (!myModel.isFiltering()) {
			return null;
		}
		int start = 0;
		String fullText = row.getText();
		StringBuffer result = new StringBuffer();
		Matcher matcher = myModel.getFilterPattern().matcher(fullText);
		while (matcher.find(start)) {
			int firstIndex = matcher.start(0);
			int lastIndex = matcher.end(0);
			// An excerpt keeps up to 99 characters after the match and 19 before it: a match at
			// 50..55 in a 300-character text yields 31..154.
			if (lastIndex + 100 < fullText.length()) {
				lastIndex += 99;
			} else {
				lastIndex = fullText.length();
			}
			if (firstIndex - 20 > 0) {
				firstIndex -= 19;
			} else {
				firstIndex = 0;
			}
			// Searching resumes one filter-string length before the excerpt end, so a match cut by
			// the excerpt is found again, but never before the current match's end, which keeps
			// the search moving forward.
			start = Math.max(lastIndex - myModel.getFilterString().length(), matcher.end(0));
			result.append("...");
			result.append(fullText.substring(firstIndex, lastIndex));
			result.append("...");
			result.append("<br>");
		}
		return result.toString();
	}
}
