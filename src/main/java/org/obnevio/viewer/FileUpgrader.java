package org.obnevio.viewer;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;

import util.logger;

/**
 * Brings older experiment folders into the layout that ExperimentWrapper reads: tiles stored as
 * one multi-plane TIFF become tile folders of single-plane TIFFs, and FCS files and masks lying
 * loose in a segmentation run are sorted into their folders. Publishes status lines and
 * "Progress:&lt;percent&gt;", and returns true when done, false after an error.
 */
public class FileUpgrader extends SwingWorker<Boolean, String> {

    /**
     * The whole file name must match, e.g. "reg001_X02_Y03.tif" gives region 1, x 2, y 3. The
     * extension may be .tif or .tiff in any case.
     */
    private static final Pattern TILE_STACK = Pattern.compile("reg(\\d{3})_X(\\d{2})_Y(\\d{2})(?i:\\.tiff?)");
    /**
     * Group 1 is the tile name before any suffix, e.g. "reg001_X01_Y01_z01.png" goes into
     * masks/reg001_X01_Y01.
     */
    private static final Pattern TILE_MASK = Pattern.compile("(reg\\d{3}_X\\d{2}_Y\\d{2}).*(?i:\\.png)");

    public ExperimentWrapper experimentWrapper;

    public boolean requiresUpgrade() {
        return !getTileStacks().isEmpty();
    }

    /**
     * Loose segmentation files are sorted only once no tile stack is left to split.
     */
    public boolean canUpgradeSegmRun() {
        return !requiresUpgrade() && !getUnsortedSegmFiles().isEmpty();
    }

    /** Each tile stack whose tile folder does not exist yet, with that folder. */
    private Map<File, File> getTileStacks() {
        Map<File, File> stacks = new LinkedHashMap<>();
        File[] files = experimentWrapper.getTilesBaseFolder().listFiles(File::isFile);
        // listFiles gives null for a missing or unreadable folder; that counts as no stacks.
        for (File f : files == null ? new File[0] : files) {
            Matcher m = TILE_STACK.matcher(f.getName());
            if (m.matches()) {
                File folder = experimentWrapper.getTileFolder(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                // The stack file is not deleted after splitting. Its tile folder existing is what
                // marks it done, so a second run skips it.
                if (!folder.exists()) {
                    stacks.put(f, folder);
                }
            }
        }
        return stacks;
    }

    /** Each FCS file and mask lying loose in a segmentation run, with the folder it belongs in. */
    private Map<File, File> getUnsortedSegmFiles() {
        Map<File, File> unsorted = new LinkedHashMap<>();
        String[] runs = experimentWrapper.getSegmRunNames();
        for (String run : runs == null ? new String[0] : runs) {
            File[] fcs = new File(experimentWrapper.getSegmBaseFolder(), run).listFiles(File::isFile);
            for (File f : fcs == null ? new File[0] : fcs) {
                String name = f.getName().toLowerCase();
                // "_uncompensated" does not contain "_compensated", so the second test below picks
                // the compensated folder only for compensated files.
                if (name.endsWith(ExperimentWrapper.FCS_POSTFIX) && (name.contains("_compensated") || name.contains("_uncompensated"))) {
                    unsorted.put(f, experimentWrapper.getFCSBaseFolder(run, name.contains("_compensated"), null));
                }
            }
            File masksFolder = new File(new File(experimentWrapper.getSegmBaseFolder(), run), "masks");
            File[] masks = masksFolder.listFiles(File::isFile);
            for (File f : masks == null ? new File[0] : masks) {
                Matcher m = TILE_MASK.matcher(f.getName());
                if (m.matches()) {
                    unsorted.put(f, new File(masksFolder, m.group(1)));
                }
            }
        }
        return unsorted;
    }

    @Override
    protected Boolean doInBackground() {
        try {
            if (requiresUpgrade()) {
                Map<File, File> stacks = getTileStacks();
                int done = 0;
                for (Map.Entry<File, File> e : stacks.entrySet()) {
                    publish("Upgrading tile " + e.getKey().getName());
                    splitTileStack(e.getKey(), e.getValue());
                    // Whole percent of stacks done, e.g. 1 of 3 gives 33 and 3 of 3 gives 100.
                    // size() is at least 1 inside the loop.
                    publish("Progress:" + (100 * ++done / stacks.size()));
                }
            }
            // Checked after the split, so one run can do both steps. Before the split this is
            // false while stacks remain.
            if (canUpgradeSegmRun()) {
                Map<File, File> files = getUnsortedSegmFiles();
                int done = 0;
                for (Map.Entry<File, File> e : files.entrySet()) {
                    publish("Moving " + e.getKey().getName());
                    // Creates the target folder if needed. A file of the same name already there
                    // makes the move throw, which ends the worker with false.
                    FileUtils.moveFileToDirectory(e.getKey(), e.getValue(), true);
                    publish("Progress:" + (100 * ++done / files.size()));
                }
            }
            return true;
        } catch (Exception e) {
            logger.showException(e);
            return false;
        }
    }

    /**
     * Saves each plane of the stack as its own TIFF in the tile folder, named so that the names
     * sort into the stack's order: channel fastest, then z, then frame.
     */
    private static void splitTileStack(File stackFile, File tileFolder) throws IOException {
        ImagePlus imp = IJ.openImage(stackFile.getAbsolutePath());
        if (imp == null) {
            throw new IOException("Cannot open tile stack " + stackFile.getAbsolutePath());
        }
        // mkdirs is false also for an existing folder. getTileStacks only hands over folders that
        // did not exist.
        if (!tileFolder.mkdirs()) {
            throw new IOException("Cannot create tile folder " + tileFolder.getAbsolutePath());
        }
        String tile = tileFolder.getName();
        ImageStack stack = imp.getStack();
        for (int n = 1; n <= stack.getSize(); n++) {
            // ImageJ gives the 1-based position as {channel, z, frame}. The name lists them in
            // reverse so channel varies fastest, e.g. with 2 channels plane 3 is
            // "_t001_z002_c001.tif".
            int[] czt = imp.convertIndexToPosition(n);
            File plane = new File(tileFolder, String.format("%s_t%03d_z%03d_c%03d.tif", tile, czt[2], czt[1], czt[0]));
            // saveAsTiff reports failure by returning false, not by throwing.
            if (!new FileSaver(new ImagePlus(plane.getName(), stack.getProcessor(n))).saveAsTiff(plane.getAbsolutePath())) {
                throw new IOException("Cannot save " + plane.getAbsolutePath());
            }
        }
    }
}
