package bm.cactus.stamper;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javafx.scene.image.Image;

/**
 * A stamp file whose image is fixed: a type, a name and the PNG image as base64 imageData.
 */
public class FixedStamp extends Stamp {

    /**
     * The type of the stamp file, such as BUTTON or SYNDICATE.
     */
    private String type;

    /**
     * The PNG image, base64 encoded.
     */
    private String imageData;

    /**
     * The decoded image, made on first use. Transient, as it is no part of the file.
     */
    private transient Image image;

    @Override
    public String getType() {
        return type;
    }

    /**
     * Get the bytes of the stamp image.
     * @return The decoded imageData.
     */
    @Override
    public byte[] getBytes() {
        return Base64.getDecoder().decode(imageData);
    }

    @Override
    public Image getImage() {
        if (image == null) {
            image = new Image(new ByteArrayInputStream(getBytes()));
        }
        return image;
    }
}
