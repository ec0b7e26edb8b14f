/*
 * Renders a stamp from a base64 template image plus three sets of text lines drawn at configured
 * points, and caches the PNG bytes and JavaFX Image until a setter calls reset. ImageHandler
 * decodes the template and lays it out. In SINGLE mode it uses the template whole. In the two
 * triple modes it stacks a header, one body section per group of perRowRows text lines, and a
 * footer, and it maps each text row to a drawing point. SizeHandler measures how far text reaches
 * past the template on each side, which gives the canvas size and the left margin. getBytes joins
 * the two handlers, and both compute lazily and keep their results until clear().
 */
package bm.cactus.stamper;

import io.sentry.Sentry;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Function;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyndicateStamp extends Stamp {
	private final static Logger LOG = LoggerFactory.getLogger(SyndicateStamp.class);

	public String type;
	public String imageData;
	public String headerImageData;
	public String footerImageData;
	public String bodyImageData;
	/**
	 * Anchor points where row numbers are drawn right-aligned, one per row of the body pattern.
	 */
	public Point[] rowNumber;
	/**
	 * Points where left text lines end: each line is drawn right-aligned so that it finishes at x.
	 */
	public Point[] leftStart;
	/**
	 * For each text row, one point per character of centre text.
	 */
	public Point[][] baseCoordinate;
	public Point[] rightStart;
	/**
	 * Its y is added to every text point, and its positive x and y widen the left margin and the
	 * height in SizeHandler.
	 */
	public Point offset;
	/**
	 * Inclusive pixel rows. With imageData, setting both selects TRIPLE_BY_BOUNDS: header is
	 * 0..headerBottom, body is headerBottom+1..footerTop-1, footer is footerTop..end.
	 */
	public Integer headerBottom;
	public Integer footerTop;
	public int fontSize;
	/**
	 * Index i is text row i. Empty defaults make the drawing loops do nothing.
	 */
	protected String[] leftText = new String[0];
	protected String[] centerText = new String[0];
	protected String[] rightText = new String[0];

	// Render caches and settings, no part of the stamp file: transient, so Gson leaves them alone.
	private transient byte[] bytes;
	private transient Font font;
	private transient Color color = Color.BLACK;
	private transient Image image;
	/**
	 * Inner classes that read this stamp's fields directly, so each stamp has its own pair.
	 */
	transient ImageHandler imgHandler = new ImageHandler();
	transient SizeHandler sizeHandler = new SizeHandler();

	public SyndicateStamp() {
		super();
	}

	public SyndicateStamp(String name, String imageData, Point[] left, Point[][] center, Point[] right) {
		super(name);
		this.imageData = imageData;
		this.leftStart = left;
		this.rightStart = right;
		this.baseCoordinate = center;
	}

	public SyndicateStamp(String name, String imageData, Point[] left, Point[][] center, Point[] right,
			String[] leftText, String[] centerText, String[] rightText) {
		this(name, imageData, left, center, right);
		this.leftText = leftText;
		this.rightText = rightText;
		this.centerText = centerText;
	}

	/**
	 * An unset or non-positive size falls back to 28.
	 */
	public int getFontSize() {
		return fontSize > 0 ? fontSize : 28;
	}

	/**
	 * Widths and canvas size depend on the font, so the font is rebuilt and every render cache is
	 * invalidated.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		font = null;
		reset();
	}

	public Font getFont() {
		// Cached on first use; setFontSize clears it and the render.
		if (font == null) {
			font = Config.FONT.deriveFont((float) getFontSize());
		}
		return font;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * Metrics come from a throwaway 1x1 graphics, so text can be measured before the real canvas
	 * size is known.
	 */
	private FontMetrics getFontMetrics() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR).createGraphics();
		g.setFont(getFont());
		return g.getFontMetrics();
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public byte[] getBytes() {
		try {
			if (bytes == null) {
				BufferedImage imgBuffer = new BufferedImage(sizeHandler.getFullWidth(), sizeHandler.getMaxHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = imgBuffer.createGraphics();
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				// The template is drawn at x = left margin, so left text that reaches negative
				// template x still lands on the canvas.
				g.drawImage(imgHandler.getStamp(), sizeHandler.getLeftWidth(), 0, null);
				g.setColor(getColor());

				// Color is set before any text is drawn. drawRowNumber switches to a smaller font
				// and restores the full one for the calls that follow.
				drawRowNumber(g);

				drawLeftText(fm, g);

				drawRightText(g);

				drawCentreText(g);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					// If writing fails, whatever the stream holds is still cached as the bytes
					// below.
					ImageIO.write(Stamp.trimImage(imgBuffer), "PNG", baos);
				} catch (IOException e) {
					Sentry.captureException(e);
					LOG.error("Error writing image, {}", e.getMessage(), e);
				}
				bytes = baos.toByteArray();
			}
			return bytes;
		} catch (RuntimeException e) {
			LOG.error("Error creating image: {}", e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Each character is drawn on its own at the point for its row and column. A character without
	 * a point is skipped.
	 */
	private void drawCentreText(Graphics2D g) {
		for (int row = 0; row < centerText.length; row++) {
			for (int col = 0; col < centerText[row].length(); col++) {
				var point = imgHandler.getCentrePoint(row, col);
				if (point != null) {
					g.drawString("" + centerText[row].charAt(col), point.x + sizeHandler.getLeftWidth(),
							point.y + offset.y);
				}
			}
		}
	}

	private void drawRightText(Graphics2D g) {
		for (int i = 0; i < rightText.length; i++) {
			Point point = imgHandler.getRightStartPoint(i);
			if (point != null) {
				g.drawString(rightText[i], point.x + sizeHandler.getLeftWidth(), point.y + offset.y);
			}
		}
	}

	/**
	 * Right-aligned: with point.x 100, width 40 and left margin 58, drawing starts at x 118.
	 */
	private void drawLeftText(FontMetrics fm, Graphics2D g) {
		for (int i = 0; i < leftText.length; i++) {
			int stringWidth = fm.stringWidth(leftText[i]);
			Point point = imgHandler.getLeftStartPoint(i);
			if (point != null) {
				g.drawString(leftText[i], point.x - stringWidth + sizeHandler.getLeftWidth(), point.y + offset.y);
			}
		}
	}

	/**
	 * Half-size numbers over textRows rows. The counter advances only when a row has a point, so
	 * the numbers shown stay consecutive even when a row has no anchor.
	 */
	private void drawRowNumber(Graphics2D g) {
		Font smFont = getFont().deriveFont(getFont().getSize2D() / 2);
		g.setFont(smFont);
		FontMetrics smFm = g.getFontMetrics();
		int dispRowNumber = 1;
		for (int i = 0; i < imgHandler.getTextRows(); i++) {
			var txt = "" + dispRowNumber;
			int stringWidth = smFm.stringWidth(txt);
			Point point = imgHandler.getRowNumberPoint(i);
			if (point != null) {
				g.drawString(txt, point.x - stringWidth + sizeHandler.getLeftWidth(), point.y + offset.y);
				dispRowNumber++;
			}
		}
		g.setFont(getFont());// reset
	}

	@Override
	public Image getImage() {
		if (image == null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(getBytes());
			image = new Image(bis);
		}
		return image;
	}

	public String[] getCenterText() {
		return centerText;
	}

	/**
	 * Arrays.equals compares contents, so passing equal text keeps the old array and all caches.
	 * Each of the three text setters works the same way.
	 */
	public void setCenterText(String[] centerText) {
		if (!Arrays.equals(this.centerText, centerText)) {
			this.centerText = centerText;
			reset();
		}
	}

	public String[] getRightText() {
		return rightText;
	}

	public void setRightText(String[] rightText) {
		if (!Arrays.equals(this.rightText, rightText)) {
			this.rightText = rightText;
			reset();
		}
	}

	public String[] getLeftText() {
		return leftText;
	}

	public void setLeftText(String[] leftText) {
		if (!Arrays.equals(this.leftText, leftText)) {
			this.leftText = leftText;
			reset();
		}
	}

	/**
	 * Handlers only drop their computed flags: ImageHandler keeps the mode and decoded images, and
	 * rebuilds only the row count and the composed image.
	 */
	void reset() {
		bytes = null;
		image = null;
		imgHandler.clear();
		sizeHandler.clear();
	}

	public Point[] getLeft() {
		return leftStart;
	}

	public Point[][] getCenter() {
		return baseCoordinate;
	}

	public Point[] getRight() {
		return rightStart;
	}

	/**
	 * SINGLE uses one template as is, TRIPLE_BY_BOUNDS cuts one template by headerBottom and
	 * footerTop, and TRIPLE uses three separate base64 images.
	 */
	enum Mode {
		SINGLE, TRIPLE_BY_BOUNDS, TRIPLE
	}

	/**
	 * Fields: rows is the number of body repeats, perRowRows is the number of text rows one body
	 * section holds, and bodyOffset is the x shift that centres the body.
	 */
	class ImageHandler {
		Mode mode;
		BufferedImage image;
		BufferedImage headerImage;
		BufferedImage footerImage;
		BufferedImage bodyImage;
		BufferedImage wholeImage;
		int rows;
		int perRowRows;
		boolean computed;
		int textRows;
		int bodyOffset;

		/**
		 * A read failure is sent to Sentry and rethrown unchecked.
		 */
		BufferedImage createImage(String imageData) {
			byte[] bytes = Base64.getDecoder().decode(imageData);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			try {
				return ImageIO.read(bis);
			} catch (IOException ioe) {
				Sentry.captureException(ioe);
				throw new RuntimeException(ioe);
			}
		}

		/**
		 * Both bounds are inclusive: top 0 and bottom 49 give 50 pixel rows.
		 */
		BufferedImage takeSection(int top, int bottom, BufferedImage img) {
			return img.getSubimage(0, top, img.getWidth(), bottom - top + 1);
		}

		boolean notEmpty(String string) {
			return string != null && string.length() > 0;
		}

		/**
		 * Returns the index of the last non-blank line plus one. Blank lines in the middle still
		 * count: {"a", "", "b", " "} gives 3.
		 */
		int countRows(String[] textLines) {
			for (int i = textLines.length - 1; i >= 0; i--) {
				var text = textLines[i];
				if (text != null && text.trim().length() > 0) {
					return i + 1;
				}
			}
			return 0;
		}

		/**
		 * At least 1, so a stamp with no text still gets one body section.
		 */
		int maxTextRows() {
			return Arrays.stream(new int[] { 1, countRows(leftText), countRows(rightText), countRows(centerText) })
					.max().getAsInt();
		}

		void construct() {
			if (computed) {
				return;
			}
			// Mode is chosen only once. Later calls keep it, even if the image fields change.
			if (mode == null) {
				if (notEmpty(imageData)) {
					if (headerBottom != null && footerTop != null) {
						mode = Mode.TRIPLE_BY_BOUNDS;
					} else {
						mode = Mode.SINGLE;
					}
				} else if (notEmpty(headerImageData) && notEmpty(footerImageData) && notEmpty(bodyImageData)) {
					mode = Mode.TRIPLE;
				}
			}
			if ((mode == Mode.SINGLE || mode == Mode.TRIPLE_BY_BOUNDS) && wholeImage == null) {
				wholeImage = createImage(imageData);
			}
			if (mode == Mode.TRIPLE_BY_BOUNDS) {
				if (headerImage == null) {
					headerImage = takeSection(0, headerBottom, wholeImage);
				}
				if (bodyImage == null) {
					bodyImage = takeSection(headerBottom + 1, footerTop - 1, wholeImage);
				}
				if (footerImage == null) {
					footerImage = takeSection(footerTop, wholeImage.getHeight() - 1, wholeImage);
				}
			} else if (mode == Mode.TRIPLE) {
				if (headerImage == null) {
					headerImage = createImage(headerImageData);
				}
				if (bodyImage == null) {
					bodyImage = createImage(bodyImageData);
				}
				if (footerImage == null) {
					footerImage = createImage(footerImageData);
				}
			}
			// Size of the body pattern: the longest of the left, right and centre point arrays, at
			// least 1.
			perRowRows = Arrays
					.stream(new int[] { 1, leftStart.length, rightStart.length, baseCoordinate.length })
					.max().getAsInt();
			textRows = maxTextRows();
			// Ceiling division: 5 text rows with 2 per section gives 5/2 = 2, and since 2*2 < 5
			// the result is 3 sections.
			var curRows = textRows / perRowRows;
			if (curRows * perRowRows < textRows) {
				curRows++;
			}
			// Text edits that keep the same section count reuse the composed image.
			if (curRows != rows || image == null) {
				rows = curRows;
				if (mode == Mode.SINGLE) {
					image = wholeImage;
					int maxRows = Arrays
							.stream(new int[] { 1, leftStart.length, rightStart.length, baseCoordinate.length })
							.max().getAsInt();
					// In SINGLE mode rows is capped at the longest point array.
					if (rows > maxRows) {
						rows = maxRows;
					}
					bodyOffset = 0;
				} else {
					var imList = new ArrayList<BufferedImage>();
					imList.add(headerImage);
					for (int i = 0; i < rows; i++) {
						imList.add(bodyImage);
					}
					imList.add(footerImage);
					int width = imList.stream().mapToInt(bi -> bi.getWidth()).max().getAsInt();
					// Sections are stacked, so a header of 100, three bodies of 40 and a footer of
					// 30 give a height of 250.
					int height = imList.stream().mapToInt(bi -> bi.getHeight()).sum();

					// Centres each section in the widest one: width 300 and body 260 give an
					// offset of 20.
					Function<BufferedImage, Integer> imageOffset = img -> (width - img.getWidth()) / 2;

					bodyOffset = imageOffset.apply(bodyImage);
					Integer headerOffset = imageOffset.apply(headerImage);
					Integer footerOffset = imageOffset.apply(footerImage);

					image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
					Graphics g = image.createGraphics();
					g.drawImage(headerImage, headerOffset, 0, null);

					int biHeight = bodyImage.getHeight();
					int y = headerImage.getHeight();
					for (int i = 0; i < rows; i++) {
						g.drawImage(bodyImage, bodyOffset, y, null);
						y += biHeight;
					}
					g.drawImage(footerImage, footerOffset, y, null);
				}
			}
			computed = true;
		}

		void clear() {
			computed = false;
		}

		BufferedImage getStamp() {
			LOG.debug("getStamp");
			construct();
			return image;
		}

		int getWidth() {
			construct();
			LOG.debug("getWidth {}", image.getWidth());
			return image.getWidth();
		}

		int getHeight() {
			construct();
			LOG.debug("getHeight {}", image.getHeight());
			return image.getHeight();
		}

		/**
		 * Vertical shift for a text row: its body repeat (row / perRowRows) times the body height.
		 * TRIPLE adds the header height because its points are relative to the body image. With 2
		 * rows per section, a body of 40 and a header of 100, row 5 gives 80, or 180 in TRIPLE.
		 */
		int getOffsetForRow(int row) {
			construct();
			if (mode == Mode.SINGLE) {
				return 0;
			}
			int offset = (row / perRowRows) * bodyImage.getHeight();
			return mode == Mode.TRIPLE_BY_BOUNDS ? offset : offset + headerImage.getHeight();
		}

		/**
		 * Returns null for a missing array, an index past the array or a null entry. SINGLE
		 * returns the stored point itself. Otherwise row % perRowRows picks the point in the body
		 * pattern and returns a new point shifted by bodyOffset and the row offset.
		 */
		Point getStartPoint(int row, Point[] points) {
			if (points == null) {
				return null;
			}
			construct();
			if (mode == Mode.SINGLE) {
				if (row >= points.length) {
					return null;
				}
				return points[row];
			}
			var smallRow = row % perRowRows;
			if (smallRow >= points.length) {
				return null;
			}
			var point = points[smallRow];
			if (point == null) {
				return null;
			}
			return new Point(point.x + bodyOffset, point.y + getOffsetForRow(row));
		}

		Point getLeftStartPoint(int row) {
			return getStartPoint(row, leftStart);
		}

		Point getRightStartPoint(int row) {
			return getStartPoint(row, rightStart);
		}

		Point getCentrePoint(int row, int col) {
			// Builds a column of points, one per centre row, taking the col-th point, or null
			// where that row is shorter.
			var points = Arrays.stream(baseCoordinate).map(pa -> pa.length <= col ? null : pa[col])
					.toArray(Point[]::new);
			return getStartPoint(row, points);
		}

		Point getRowNumberPoint(int row) {
			return getStartPoint(row, rowNumber);
		}

		int getRowCount() {
			construct();
			return rows;
		}

		int getPerRowRowCount() {
			construct();
			return perRowRows;
		}

		Mode getMode() {
			construct();
			return mode;
		}

		int getTextRows() {
			construct();
			return textRows;
		}
	}

	/**
	 * Margins around the template. leftWidth is how far text reaches left of x 0, made positive,
	 * and rightWidth is how far it passes the template width.
	 */
	class SizeHandler {
		boolean calculated;
		int leftWidth;
		int rightWidth;
		int offsetX;
		int offsetY;
		int height;

		public int calculateLeftExtents() {
			LOG.debug("Calc left extents");
			FontMetrics fm = getFontMetrics();
			// Starting at 0 keeps the left margin non-negative when all text fits.
			int leftExtent = 0;
			for (int i = 0; i < leftText.length; i++) {
				// Text ends at x, with one font size of padding. x 20, width 50 and size 28 give
				// -58. Each line is measured at the point it is drawn at, in every body repeat.
				Point point = imgHandler.getLeftStartPoint(i);
				var extent = point == null ? 0 : point.x - (fm.stringWidth(leftText[i]) + getFontSize());
				if (extent < leftExtent) {
					leftExtent = extent;
				}
			}
			LOG.debug("Calculated left extents: {}", leftExtent);
			return leftExtent;
		}

		public int calculateRightExtents() {
			LOG.debug("Calc right extents");
			FontMetrics fm = getFontMetrics();
			// Starting at the template width keeps rightWidth non-negative. With x 250, text width
			// 60 and size 28 the extent is 338, so a 300-wide template gets a 38 margin.
			int rightExtent = imgHandler.getWidth();
			for (int i = 0; i < rightText.length; i++) {
				Point point = imgHandler.getRightStartPoint(i);
				var extent = point == null ? 0 : fm.stringWidth(rightText[i]) + getFontSize() + point.x;
				if (extent > rightExtent) {
					rightExtent = extent;
				}
			}
			LOG.debug("Calculated right extents: {}", rightExtent);
			return rightExtent;
		}

		/**
		 * Deepest y among the left, right and centre points, plus the shift of the last body
		 * repeat, gives the lowest baseline.
		 */
		int getLowestCoord() {
			var baseCrds = Arrays.stream(baseCoordinate).flatMap(pa -> Arrays.stream(pa)).toArray(Point[]::new);
			Point[][] all = new Point[][] { leftStart, rightStart, baseCrds };
			int lowest = Arrays.stream(all).flatMapToInt(pa -> Arrays.stream(pa).mapToInt(p -> p.y)).max().getAsInt();
			return lowest + imgHandler.getOffsetForRow(imgHandler.getRowCount() - 1);
		}

		private void calculate() {
			LOG.debug("Calculating size, needed?", !calculated);
			if (!calculated) {
				leftWidth = -calculateLeftExtents();
				rightWidth = calculateRightExtents() - imgHandler.getWidth();
				// Negative offsets are clamped to 0, so they never shrink the canvas.
				offsetX = Math.max(offset.x, 0);
				offsetY = Math.max(offset.y, 0);
				// The height is at least the template height plus offsetY.
				height = Math.max(getLowestCoord(), imgHandler.getHeight() + offsetY);
				calculated = true;
			}
			LOG.debug("exiting calclate");
		}

		int getLeftWidth() {
			calculate();
			// A positive offset.x moves the template and all text right by that amount.
			return leftWidth + offsetX;
		}

		int getRightWidth() {
			calculate();
			return rightWidth + offsetX;
		}

		int getFullWidth() {
			calculate();
			// Example: template 300 + left 58 + right 38 + offsetX 0 gives 396.
			int res = imgHandler.getWidth() + leftWidth + rightWidth + offsetX;
			LOG.debug("Get full width: {}", res);
			return res;
		}

		int getMaxHeight() {
			calculate();
			LOG.debug("Get max height {}", height);
			return height;
		}

		/**
		 * The next size query measures again with the current text and font.
		 */
		void clear() {
			calculated = false;
		}
	}
}
