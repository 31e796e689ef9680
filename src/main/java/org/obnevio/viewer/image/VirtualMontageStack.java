/*
 * Stitches a region's tile folders into one virtual stack. openTiles builds a CachedVirtualStack
 * for each tile folder before the super constructor runs, and getProcessor assembles slice n by
 * copying slice n of every tile into a blank image at the tile's grid offset. Tile (1,1) supplies
 * the size, bit depth, slice count and labels, so all tiles are taken to share them.
 */
package org.obnevio.viewer.image;

import ij.VirtualStack;
import ij.process.ImageProcessor;

import java.io.File;

/**
 * One region's montage, built slice by slice on demand: slice n is slice n of every tile folder
 * "&lt;regionPrefix&gt;_XNN_YNN", tile (x, y) drawn at ((x-1)*tileWidth, (y-1)*tileHeight).
 */
public class VirtualMontageStack extends VirtualStack {

    private final CachedVirtualStack[][] tiles;
    private final int tileWidth, tileHeight;

    public VirtualMontageStack(File tilesBaseFolder, String regionPrefix, int widthInTiles, int heightInTiles) {
        this(openTiles(tilesBaseFolder, regionPrefix, widthInTiles, heightInTiles));
    }

    private VirtualMontageStack(CachedVirtualStack[][] tiles) {
        // tiles is indexed by column first, so tiles.length is the width in tiles; for example, a
        // 3 x 2 grid of 6 x 4 tiles gives an 18 x 8 montage.
        super(tiles.length * tiles[0][0].getWidth(), tiles[0].length * tiles[0][0].getHeight(), null, null);
        this.tiles = tiles;
        this.tileWidth = tiles[0][0].getWidth();
        this.tileHeight = tiles[0][0].getHeight();
    }

    private static CachedVirtualStack[][] openTiles(File tilesBaseFolder, String regionPrefix, int widthInTiles, int heightInTiles) {
        CachedVirtualStack[][] tiles = new CachedVirtualStack[widthInTiles][heightInTiles];
        for (int x = 1; x <= widthInTiles; x++) {
            for (int y = 1; y <= heightInTiles; y++) {
                File folder = new File(tilesBaseFolder, String.format("%s_X%02d_Y%02d", regionPrefix, x, y));
                // A missing tile folder fails here, at construction, rather than later when a
                // slice is drawn.
                if (!folder.isDirectory()) {
                    throw new IllegalArgumentException("Tile folder does not exist: " + folder.getAbsolutePath());
                }
                tiles[x - 1][y - 1] = new CachedVirtualStack(folder);
            }
        }
        return tiles;
    }

    @Override
    public ImageProcessor getProcessor(int n) {
        // createProcessor gives a blank processor of tile (1,1)'s type at the full montage size,
        // so inserting the tiles keeps their bit depth.
        ImageProcessor montage = tiles[0][0].getProcessor(n).createProcessor(getWidth(), getHeight());
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                montage.insert(tiles[x][y].getProcessor(n), x * tileWidth, y * tileHeight);
            }
        }
        return montage;
    }

    @Override
    public int getSize() {
        return tiles[0][0].getSize();
    }

    @Override
    public int size() {
        return getSize();
    }

    @Override
    public String getSliceLabel(int n) {
        return tiles[0][0].getSliceLabel(n);
    }

    @Override
    public int getBitDepth() {
        return tiles[0][0].getBitDepth();
    }
}
