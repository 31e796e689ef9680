/*
 * Runs FileUpgrader end to end on a one-tile experiment. The folder holds a two-channel, two-z
 * tile stack, loose compensated and uncompensated FCS files, and tile masks in the run's masks
 * folder. The test checks that pending tile stacks hide the segmentation upgrade, that the split
 * planes open as the right channels and z planes, and that neither kind of upgrade is reported
 * afterwards.
 */
package org.obnevio.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obnevio.viewer.image.CODEXImageOpener;
import org.obnevio.viewer.image.MultiCompositeImage;

class FileUpgraderTest {

    @TempDir
    File root;

    @Test
    void upgradesTileStacksThenSortsSegmRunFiles() throws Exception {
        TestExperiment.create(root, 1, 1, 1, 1, new String[]{"DAPI", "CD4"}, 2);
        ExperimentWrapper er = new ExperimentWrapper(root);
        // a 2-channel x 2-z hyperstack whose plane n holds the value n
        ImageStack stack = new ImageStack(TestExperiment.TILE_W, TestExperiment.TILE_H);
        for (int n = 1; n <= 4; n++) {
            ShortProcessor sp = new ShortProcessor(TestExperiment.TILE_W, TestExperiment.TILE_H);
            sp.setValue(n);
            sp.fill();
            stack.addSlice(sp);
        }
        ImagePlus imp = new ImagePlus("tile", stack);
        // With channels varying fastest, setDimensions(2, 2, 1) makes plane n channel (n-1)%2+1
        // and z (n-1)/2+1, so z 2 holds planes 3 and 4.
        imp.setDimensions(2, 2, 1);
        er.getTilesBaseFolder().mkdirs();
        new FileSaver(imp).saveAsTiffStack(new File(er.getTilesBaseFolder(), "reg001_X01_Y01.tif").getAbsolutePath());
        File run = new File(er.getSegmBaseFolder(), "run1");
        String[] columns = {"X", "Y", "Z"};
        TestExperiment.writeFcs(new File(run, "reg001_run1_compensated.fcs"), columns, new float[][]{{1, 2, 3}});
        TestExperiment.writeFcs(new File(run, "reg001_run1_uncompensated.fcs"), columns, new float[][]{{1, 2, 3}});
        TestExperiment.writeMasks(new File(run, "masks"), 2);
        // The masks are renamed to carry the reg001_X01_Y01 prefix that TILE_MASK matches, so they
        // are moved into the masks/reg001_X01_Y01 folder.
        new File(run, "masks/mask_z01.png").renameTo(new File(run, "masks/reg001_X01_Y01_z01.png"));
        new File(run, "masks/mask_z02.png").renameTo(new File(run, "masks/reg001_X01_Y01_z02.png"));

        FileUpgrader upgrader = new FileUpgrader();
        upgrader.experimentWrapper = er;
        assertTrue(upgrader.requiresUpgrade());
        // Segmentation files are not reported while a tile stack is pending. One doInBackground
        // call still handles both kinds, because canUpgradeSegmRun is checked again after the
        // stacks are split.
        assertFalse(upgrader.canUpgradeSegmRun());
        assertTrue(upgrader.doInBackground());

        // Four planes, one TIFF each: 2 channels x 2 z planes x 1 frame.
        assertEquals(4, er.getTileFolder(1, 1, 1).list().length);
        er.setSelectedSegmRun("run1");
        MultiCompositeImage mci = new CODEXImageOpener(er).openTile(1, 1, 1);
        mci.setZ(2);
        // At z 2, channel 1 is plane 3 and channel 2 is plane 4, the values those planes were
        // filled with.
        assertEquals(3, mci.getProcessor(1).get(0, 0));
        assertEquals(4, mci.getProcessor(2).get(0, 0));
        // the masks were found in their tile folder
        assertEquals(2, mci.getOverlay().size());
        assertEquals("reg001_run1_compensated.fcs", er.getFcsFile("run1", 1, true, null, null).getName());
        assertEquals("reg001_run1_uncompensated.fcs", er.getFcsFile("run1", 1, false, null, null).getName());
        assertFalse(upgrader.requiresUpgrade());
        assertFalse(upgrader.canUpgradeSegmRun());
    }
}
