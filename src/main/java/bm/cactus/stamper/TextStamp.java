/*
 * Renders one line of text in Config.FONT, in black, to a PNG sized from font metrics, and caches
 * the bytes and JavaFX Image until setText changes the text. Every instance reports type "Text", a
 * reference height of 183.0 and a last-modified value of 0.
 */
package bm.cactus.stamper;

import io.sentry.Sentry;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class TextStamp extends Stamp {
	private Image image;
	protected String text;
	private byte[] bytes;

	public TextStamp(String name) {
		this(null, name);
	}

	public TextStamp(String text, String name) {
		this.text = text;
		this.setName(name);
		this.setReferenceHeight(183.0);
	}

	@Override
	public String getType() {
		return "Text";
	}

	public String getText() {
		return text;
	}

	/**
	 * Caches are cleared only when the text actually differs.
	 */
	public void setText(String text) {
		if (this.text == null || !this.text.equals(text)) {
			this.text = text;
			bytes = null;
			image = null;
		}
	}

	public byte[] getBytes() {
		if (bytes == null) {
			// This 1x1 image exists only to get metrics before the real size is known.
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = image.createGraphics();
			g.setFont(Config.FONT);
			FontMetrics fm = g.getFontMetrics();
			// The trailing space adds a space's width of padding on the right.
			var width = fm.stringWidth(getText() + " ");
			var height = fm.getHeight() + (2 * fm.getLeading());
			image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			g = image.createGraphics();
			g.setFont(Config.FONT);
			g.setColor(Color.BLACK);
			// The baseline at ascent plus leading leaves one leading gap above the text, matching
			// the two leadings added to the height.
			g.drawString(getText(), 0, fm.getAscent() + fm.getLeading());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "PNG", baos);
			} catch (IOException e) {
				// The failure is reported, and whatever was written is still cached below.
				Sentry.captureException(e);
			}
			bytes = baos.toByteArray();
		}
		return bytes;
	}

	public Image getImage() {
		if (image == null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(getBytes());
			image = new Image(bis);
		}
		return image;
	}

	@Override
	public long getLastModified() {
		return 0;
	}
}
