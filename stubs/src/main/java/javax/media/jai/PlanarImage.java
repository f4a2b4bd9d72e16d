/*
 * Stand-in for Java Advanced Imaging's PlanarImage (JAI is not served by any registry): an image held in
 * memory as a grid of writable tiles over java.awt.image, with named properties. Only what the georaster
 * part calls.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps an image in memory as a grid of writable tiles, sized by the sample model. Each tile is
 * created, filled with zeros, the first time it is reached. getData, copyData and setTiles copy a
 * rectangle to or from every tile it overlaps, clipped to the image bounds. Property names are
 * stored in lower case. setLayout must run before any other call, because it creates the tile
 * array.
 */
public abstract class PlanarImage implements RenderedImage {
    private int minX, minY, width, height, tileGridXOffset, tileGridYOffset;
    private SampleModel sampleModel;
    private ColorModel colorModel;
    private WritableRaster[][] tiles;
    private Hashtable<String, Object> properties = new Hashtable<>();

    /** Lays the image out; the sample model gives the tile size. Tiles start as zeros. */
    void setLayout(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
                   SampleModel sampleModel, ColorModel colorModel) {
        this.minX = minX;
        this.minY = minY;
        this.width = width;
        this.height = height;
        this.tileGridXOffset = tileGridXOffset;
        this.tileGridYOffset = tileGridYOffset;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
        this.tiles = new WritableRaster[getNumXTiles()][getNumYTiles()];
    }

    /** Shares the layout, tiles and properties of another image. */
    void setLayout(PlanarImage other) {
        setLayout(other.minX, other.minY, other.width, other.height, other.tileGridXOffset,
                  other.tileGridYOffset, other.sampleModel, other.colorModel);
        tiles = other.tiles;
        properties = other.properties;
    }

    void putProperty(String name, Object value) {
        properties.put(name.toLowerCase(), value);
    }

    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase());
        return value == null ? Image.UndefinedProperty : value;
    }

    public String[] getPropertyNames() {
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    public Vector<RenderedImage> getSources() { return null; }

    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getMaxX() { return minX + width; }
    public int getMaxY() { return minY + height; }
    public Rectangle getBounds() { return new Rectangle(minX, minY, width, height); }
    public int getNumBands() { return sampleModel.getNumBands(); }
    public SampleModel getSampleModel() { return sampleModel; }
    public ColorModel getColorModel() { return colorModel; }
    public int getTileWidth() { return sampleModel.getWidth(); }
    public int getTileHeight() { return sampleModel.getHeight(); }
    public int getTileGridXOffset() { return tileGridXOffset; }
    public int getTileGridYOffset() { return tileGridYOffset; }
    public int getMinTileX() { return Math.floorDiv(minX - tileGridXOffset, getTileWidth()); }
    public int getMinTileY() { return Math.floorDiv(minY - tileGridYOffset, getTileHeight()); }
    public int getNumXTiles() { return Math.floorDiv(getMaxX() - 1 - tileGridXOffset, getTileWidth()) - getMinTileX() + 1; }
    public int getNumYTiles() { return Math.floorDiv(getMaxY() - 1 - tileGridYOffset, getTileHeight()) - getMinTileY() + 1; }

    /** The tile, full size, with zeros where it lies outside the image. */
    public Raster getTile(int tileX, int tileY) {
        return writableTile(tileX, tileY);
    }

    WritableRaster writableTile(int tileX, int tileY) {
        int i = tileX - getMinTileX(), j = tileY - getMinTileY();
        if (tiles[i][j] == null) {
            tiles[i][j] = Raster.createWritableRaster(sampleModel, new Point(
                tileGridXOffset + tileX * getTileWidth(), tileGridYOffset + tileY * getTileHeight()));
        }
        return tiles[i][j];
    }

    public Raster getData() {
        return getData(getBounds());
    }

    /** A copy of the rectangle in its own data buffer; parts outside the image are zeros. */
    public Raster getData(Rectangle rect) {
        WritableRaster out = Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(rect.width, rect.height), new Point(rect.x, rect.y));
        return copyData(out);
    }

    public WritableRaster copyData(WritableRaster raster) {
        Rectangle area = raster.getBounds().intersection(getBounds());
        forTiles(area, (tile, part) -> raster.setRect(tile.createChild(part.x, part.y, part.width, part.height,
                                                                       part.x, part.y, null)));
        return raster;
    }

    /** Copies the part of the raster that overlaps the image into the tiles. */
    void setTiles(Raster raster) {
        Rectangle area = raster.getBounds().intersection(getBounds());
        forTiles(area, (tile, part) -> tile.setRect(raster.createChild(part.x, part.y, part.width, part.height,
                                                                       part.x, part.y, null)));
    }

    private interface TileAction { void apply(WritableRaster tile, Rectangle part); }

    private void forTiles(Rectangle area, TileAction action) {
        if (area.isEmpty()) return;
        int tw = getTileWidth(), th = getTileHeight();
        for (int ty = Math.floorDiv(area.y - tileGridYOffset, th); ty <= Math.floorDiv(area.y + area.height - 1 - tileGridYOffset, th); ty++) {
            for (int tx = Math.floorDiv(area.x - tileGridXOffset, tw); tx <= Math.floorDiv(area.x + area.width - 1 - tileGridXOffset, tw); tx++) {
                WritableRaster tile = writableTile(tx, ty);
                action.apply(tile, tile.getBounds().intersection(area));
            }
        }
    }

    public BufferedImage getAsBufferedImage() {
        WritableRaster raster = ((WritableRaster) getData()).createWritableTranslatedChild(0, 0);
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }
}
