/*
 * Presents the sorted TIFF files of one folder as a 1-based ImageJ virtual stack whose slice n is
 * file n-1. The public constructor lists and sorts the files and opens the first one to learn
 * width, height and bit depth before the super constructor runs, then seeds the cache with that
 * slice. getProcessor reads other files only on a cache miss, and an access-ordered map drops the
 * least recently used slice once more than CACHE_SIZE are held.
 */
package org.obnevio.viewer.image;

import ij.IJ;
import ij.ImagePlus;
import ij.VirtualStack;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A virtual stack over the image files (.tif/.tiff) of one folder, sorted by name, one file to a
 * slice. The most recently used slices are kept, so that moving the sliders back and forth does
 * not read them again.
 */
public class CachedVirtualStack extends VirtualStack {

    private static final int CACHE_SIZE = 32;

    private final File[] files;
    private final int bitDepth;
    /**
     * With access order set to true, each get or put moves a slice to the end, so
     * removeEldestEntry drops the one touched longest ago: when a 33rd distinct slice is added,
     * the least recently used one is evicted.
     */
    private final Map<Integer, ImageProcessor> cache = Collections.synchronizedMap(
            new LinkedHashMap<Integer, ImageProcessor>(CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, ImageProcessor> eldest) {
                    return size() > CACHE_SIZE;
                }
            });

    public CachedVirtualStack(File folder) {
        this(folder, listImages(folder));
    }

    private CachedVirtualStack(File folder, File[] files) {
        // Chained so that the first file is opened only once, and before super, because the
        // stack's width and height come from it.
        this(folder, files, open(files[0]));
    }

    private CachedVirtualStack(File folder, File[] files, ImagePlus first) {
        super(first.getWidth(), first.getHeight(), null, folder.getAbsolutePath() + File.separator);
        this.files = files;
        this.bitDepth = first.getBitDepth();
        cache.put(1, first.getProcessor());
    }

    private static File[] listImages(File folder) {
        File[] files = folder.listFiles(f -> f.isFile()
                && (f.getName().toLowerCase().endsWith(".tif") || f.getName().toLowerCase().endsWith(".tiff")));
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("Folder does not exist or holds no tiff image: " + folder.getAbsolutePath());
        }
        // Files sort by comparing path names as strings, so plane_002 precedes plane_010, but
        // plane_10 would precede plane_9.
        Arrays.sort(files);
        return files;
    }

    private static ImagePlus open(File file) {
        ImagePlus imp = IJ.openImage(file.getAbsolutePath());
        if (imp == null) {
            throw new IllegalArgumentException("Cannot open image: " + file.getAbsolutePath());
        }
        return imp;
    }

    @Override
    public ImageProcessor getProcessor(int n) {
        return cache.computeIfAbsent(n, k -> open(files[k - 1]).getProcessor());
    }

    @Override
    public int getSize() {
        return files.length;
    }

    @Override
    public int size() {
        return getSize();
    }

    @Override
    public String getSliceLabel(int n) {
        return files[n - 1].getName();
    }

    @Override
    public String getFileName(int n) {
        return files[n - 1].getName();
    }

    @Override
    public int getBitDepth() {
        return bitDepth;
    }
}
