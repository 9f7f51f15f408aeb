/*
 * Reads images out of a "PKG0" resource package and draws them with optional transforms through
 * the MIDP Graphics API. A package is read with a DataInputStream as a UTF header, an entry count,
 * a name and size for each entry, then all entries' bytes back to back. loadImage skips past the
 * bytes of earlier entries to reach one named entry, while loadImages reads the whole package once
 * and places entries by requested name. Failures of any kind are swallowed and come back as a null
 * result.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageUtil {

/**
 * no transform (uses drawImage)
 */
public static int TRANS_NONE = 0;
/**
 * mirrored horizontally
 */
public static int TRANS_MIRROR = 2;
/**
 * mirrored vertically
 */
public static int TRANS_MIRROR_ROT180 = 1;
/**
 * mirrored and rotated 270
 */
public static int TRANS_MIRROR_ROT270 = 4;
/**
 * rotated 90 CW
 */
public static int TRANS_ROT90 = 5;
/**
 * rotated 270 CW
 */
public static int TRANS_ROT270 = 6;
/**
 * rotated 180
 */
public static int TRANS_ROT180 = 3;
/**
 * rotated 180 (same value as TRANS_ROT180)
 */
public static int TRANS_ROT180_ALIAS = 3;
/**
 * mirrored and rotated 90
 */
public static int TRANS_MIRROR_ROT90 = 7;

/**
 * A trans of 0 takes the plain drawImage path. Any other value is passed to drawRegion over the
 * full image as its transform, so it must be one of the transform codes above.
 */
public static final void drawImage(Graphics g, Image i, int xp, int yp, int anchor, int trans) {
    if (trans == 0)
        g.drawImage(i, xp, yp, anchor);
    else {
        g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), trans, xp, yp, anchor);
    }
}

public static final Image loadImage(String path, String name) {
    try {
        byte[] data = readPackedEntry(path, name);
        // If readPackedEntry returned null, data.length throws and the catch turns that into a
        // null image.
        return Image.createImage(data, 0, data.length);
    } catch (Exception e) {}
    return null;
}

// Loads many images in one pass over the PKG file, picking out the requested
// names (by exact match against the package entry name) regardless of order.
public static final Image[] loadImages(String path, String[] names) {
    try {
        byte[][] pkgEntries = readPackedImages(path, names);
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            // A requested name that is missing from the package leaves its slot null, so this line
            // throws and the whole call returns null rather than a partial array.
            images[i] = Image.createImage(pkgEntries[i], 0, pkgEntries[i].length);
        }
        return images;
    } catch (Exception e) {}
    return null;
}

// PKG layout: "PKG0" header, entry count, the name/size pairs of all entries,
// then the entry data in the same order.
private static byte[][] readPackedImages(String path, String[] names) {
    // Slots follow the order of names, not the order of entries in the package.
    byte[][] result = new byte[names.length][];
    DataInputStream din = null;
    try {
        Class cls = new Object().getClass();
        // If the resource is missing, in is null and the first read throws, which the catch
        // absorbs.
        InputStream in = cls.getResourceAsStream(path);
        din = new DataInputStream(in);
        int[] sizes;
        String[] imageNames;
        if (0 != din.readUTF().compareTo("PKG0"))
            return (byte[][]) null;
        int num = din.readInt();
        sizes = new int[num];
        imageNames = new String[num];
        for (int image = 0; image < num; image++) {
            imageNames[image] = din.readUTF();
            sizes[image] = din.readInt();
        }
        for (int i = 0; i < num; i++) {
            int slot = 0;
            // A linear search finds the first slot whose name equals this entry, so when names
            // holds duplicates only the first matching slot is filled.
            while (slot < names.length && names[slot].compareTo(imageNames[i]) != 0)
                slot++;
            if (slot >= names.length) {
                // Unwanted entries must still be consumed to keep the stream aligned with the next
                // entry's data.
                din.readFully(new byte[sizes[i]]);
                continue;
            }
            result[slot] = new byte[sizes[i]];
            din.readFully(result[slot]);
        }
        din.close();
    } catch (Exception e) {
    } finally {
        try { din.close(); } catch (Exception e) {}
    }
    // On a bad header this is null; on a read failure it holds whatever slots were filled before
    // the failure.
    return (byte[][]) result;
}

private static byte[] readPackedEntry(String path, String name) {
    DataInputStream din = null;
    byte[] imageData = null;
    int imageLength = -1;
    int dataOffset = 0;
    String imageName = null;
    int imageSize = -1;
    try {
        Class cls = new Object().getClass();
        InputStream in = cls.getResourceAsStream(path);
        din = new DataInputStream(in);
        if (0 != din.readUTF().compareTo("PKG0"))
            return (byte[]) null;
        int num = din.readInt();
        for (int image = 0; image < num; image++) {
            imageName = din.readUTF();
            imageSize = din.readInt();
            // For example, entries of sizes 100, 200 and 50 with the match third give dataOffset
            // 300 and imageLength 50.
            if (name.compareTo(imageName) == 0)
                imageLength = imageSize;
            // Sizes are summed only until a match is seen, so dataOffset is the byte count of all
            // entries before it.
            if (imageLength == -1)
                dataOffset += imageSize;
        }
        if (imageLength == -1)
            return (byte[]) null;
        imageData = new byte[imageLength];
        // Reads and discards the bytes of the preceding entries to reach the matched entry's data.
        din.readFully(new byte[dataOffset]);
        din.readFully(imageData);
        din.close();
    } catch (Exception e) {
    } finally {
        try { din.close(); } catch (Exception e) {}
    }
    return (byte[]) imageData;
}

/**
 * Draws a sub-rectangle of the image with no transform.
 */
public static void drawImageRegion(Graphics g, Image i, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {	
	g.drawRegion(i, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);

}

} /* class ImageUtil */
