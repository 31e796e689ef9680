/*
 * Checks CODEXImageOpener on a small experiment that TestExperiment writes into a fresh JUnit
 * temporary folder. Each test opens a single tile, a virtual z-stack montage of tiles, or a region
 * montage. It then checks the size, the channel and z counts, the channel names, and the pixels
 * against TestExperiment.planeValue, along with the mask rois in the overlay. The virtual montage
 * test also waits up to ten seconds for rois that are added in the background and for the new
 * "pool-" worker threads to end.
 */
package org.obnevio.viewer.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.gui.ImageRoi;
import ij.gui.Roi;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obnevio.viewer.ExperimentWrapper;
import org.obnevio.viewer.TestExperiment;

class CODEXImageOpenerTest {

    /**
     * W and H are the size of one tile, so in a montage the second tile starts at x = W.
     */
    private static final int W = TestExperiment.TILE_W, H = TestExperiment.TILE_H;

    /**
     * JUnit gives each test its own empty folder, so the experiments of different tests never
     * share files.
     */
    @TempDir
    File root;

    /** 2 cycles x 2 channels x 2 z planes a tile, with masks of segmentation run "run1". */
    private ExperimentWrapper experiment(int width) throws Exception {
        TestExperiment.create(root, 1, width, 1, 2, new String[]{"DAPI", "CD4"}, 2);
        ExperimentWrapper er = new ExperimentWrapper(root);
        // Writes the planes and masks of every tile of one row, from x = 1 to width. For x = 2 the
        // mask folder is run1/masks/reg001_X02_Y01.
        for (int x = 1; x <= width; x++) {
            TestExperiment.writePlanes(er.getTileFolder(1, x, 1), x, 1, 8);
            TestExperiment.writeMasks(new File(er.getSegmBaseFolder(), String.format("run1/masks/reg001_X%02d_Y01", x)), 2);
        }
        // Selects the run whose masks were just written, so the opener can find them.
        er.setSelectedSegmRun("run1");
        return er;
    }

    @Test
    void openTileShowsChannelsAndZWithOneMaskPerZ() throws Exception {
        MultiCompositeImage mci = new CODEXImageOpener(experiment(1)).openTile(1, 1, 1);
        assertEquals(4, mci.getNChannels());
        assertEquals(2, mci.getNSlices());
        // Four channels come from 2 cycles times 2 markers, and index 3 is the last of them.
        assertEquals("cyc2_CD4", mci.getChannelNames()[3]);
        mci.setZ(2);
        // channel fastest, then z: channel 3 of z 2 is plane 4 + 3
        assertEquals(TestExperiment.planeValue(1, 1, 7), mci.getProcessor(3).get(1, 1));
        // One ImageRoi per z plane; the second one sits on z 2.
        Roi[] rois = mci.getOverlay().toArray();
        assertEquals(2, rois.length);
        assertTrue(Arrays.stream(rois).allMatch(r -> r instanceof ImageRoi));
        assertEquals(2, rois[1].getZPosition());
    }

    @Test
    void openTileOfAMissingTileThrows() throws Exception {
        CODEXImageOpener opener = new CODEXImageOpener(experiment(1));
        // experiment(1) writes only the tile at Y01, so Y02 is missing, and the message must name
        // that tile.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> opener.openTile(1, 1, 2));
        assertTrue(e.getMessage().contains("reg001_X01_Y02"));
    }

    @Test
    void openVirtualZStackMontagePlacesTilesSideBySide() throws Exception {
        // Records the threads that already exist, so that the later checks count only threads
        // started by the opener.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MultiCompositeImage mci = new CODEXImageOpener(experiment(2)).openVirtualZStackMontage(1);
        assertEquals(2 * W, mci.getWidth());
        assertEquals(H, mci.getHeight());
        assertEquals(4, mci.getNChannels());
        mci.setZ(2);
        // Pixel (W - 1, H - 1) is the last pixel of tile 1 and (W + 1, 1) lies inside tile 2, so
        // the tiles meet edge to edge. Channel 2 of z 2 is plane 4 + 2 = 6.
        assertEquals(TestExperiment.planeValue(1, 1, 6), mci.getProcessor(2).get(W - 1, H - 1));
        assertEquals(TestExperiment.planeValue(2, 1, 6), mci.getProcessor(2).get(W + 1, 1));

        // the mask rois are added in the background: one a tile and z
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms until 2 tiles times 2 z planes give 4 rois. The same deadline also
        // bounds the thread wait below, so both waits together take at most about ten seconds.
        while (mci.getOverlay().size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Roi[] rois = mci.getOverlay().toArray();
        assertEquals(4, rois.length);
        // Only the rois of the second tile begin at x = W.
        assertEquals(2, Arrays.stream(rois).filter(r -> r.getBounds().x == W).count());

        // the tile workers end once the masks are read
        Predicate<Thread> newWorker = t -> !before.contains(t) && t.getName().startsWith("pool-");
        // Threads from the default thread factory of java.util.concurrent.Executors are named
        // "pool-N-thread-M", which is why new workers are matched by that prefix.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(newWorker) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(newWorker));
    }

    @Test
    void openMontageMakesOneChannelAFile() throws Exception {
        ExperimentWrapper er = experiment(1);
        // Three planes in the montage folder of region 1; the opener turns each file into one
        // channel.
        TestExperiment.writePlanes(er.getMontageFolder(1), 1, 1, 3);
        MultiCompositeImage mci = new CODEXImageOpener(er).openMontage(1);
        assertEquals(3, mci.getNChannels());
        assertEquals(TestExperiment.planeValue(1, 1, 3), mci.getProcessor(3).get(0, 0));
    }
}
