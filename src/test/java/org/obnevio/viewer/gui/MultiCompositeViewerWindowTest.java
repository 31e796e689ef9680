/*
 * Opens a tile through CODEXImageOpener, shows it on the event thread and inspects the
 * MultiCompositeViewerWindow that showing it registers with the ExperimentWrapper. The channel
 * check boxes are gathered by walking the dialog frame's component tree and then clicked to change
 * the image's active channels. Closing the window must unregister it and dispose the frame. UI
 * actions go through invokeAndWait so that each one finishes before the next assertion.
 */
package org.obnevio.viewer.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obnevio.viewer.ExperimentWrapper;
import org.obnevio.viewer.TestExperiment;
import org.obnevio.viewer.image.CODEXImageOpener;
import org.obnevio.viewer.image.MultiCompositeImage;

/** Needs a screen: run under Xvfb. */
class MultiCompositeViewerWindowTest {

    @TempDir
    File root;

    @Test
    void showingATileOpensTheWindowWithItsChannelList() throws Exception {
        TestExperiment.create(root, 1, 1, 1, 1, new String[]{"DAPI", "CD4"}, 1);
        ExperimentWrapper er = new ExperimentWrapper(root);
        TestExperiment.writePlanes(er.getTileFolder(1, 1, 1), 1, 1, 2);
        MultiCompositeImage mci = new CODEXImageOpener(er).openTile(1, 1, 1);
        SwingUtilities.invokeAndWait(mci::show);

        MultiCompositeViewerWindow win = er.getMcvw();
        assertSame(mci.getWindow(), win);
        List<JCheckBox> boxes = new ArrayList<>();
        collect(win.getDialogFrame().getContentPane(), boxes);
        // The expected labels are the cycle-prefixed names written to channelNames.txt, not the
        // bare channel names in Experiment.json.
        assertArrayEquals(new String[]{"cyc1_DAPI", "cyc1_CD4"}, boxes.stream().map(JCheckBox::getText).toArray());
        // The second channel starts inactive, so a single click on its box must turn it on.
        assertFalse(mci.getActiveChannels()[1]);
        SwingUtilities.invokeAndWait(boxes.get(1)::doClick);
        assertTrue(mci.getActiveChannels()[1]);

        SwingUtilities.invokeAndWait(win::close);
        // close must clear the wrapper's reference and dispose the dialog frame, which is then no
        // longer displayable.
        assertNull(er.getMcvw());
        assertFalse(win.getDialogFrame().isDisplayable());
    }

    @Test
    void showingAOneChannelTileListsEachPlaneAsAChannel() throws Exception {
        TestExperiment.create(root, 1, 1, 1, 1, new String[]{"DAPI"}, 3);
        ExperimentWrapper er = new ExperimentWrapper(root);
        TestExperiment.writePlanes(er.getTileFolder(1, 1, 1), 1, 1, 3);
        MultiCompositeImage mci = new CODEXImageOpener(er).openTile(1, 1, 1);
        SwingUtilities.invokeAndWait(mci::show);

        List<JCheckBox> boxes = new ArrayList<>();
        collect(er.getMcvw().getDialogFrame().getContentPane(), boxes);
        // The tile has one channel but three z planes, so the planes beyond the one given name are
        // listed by their numbers, 2 and 3.
        assertArrayEquals(new String[]{"cyc1_DAPI", "2", "3"}, boxes.stream().map(JCheckBox::getText).toArray());
        // showing plane 3 as a channel draws it with its own display range
        SwingUtilities.invokeAndWait(boxes.get(2)::doClick);
        assertTrue(mci.getActiveChannels()[2]);
        SwingUtilities.invokeAndWait(er.getMcvw()::close);
    }

    /**
     * Depth-first search; a JCheckBox is tested before the Container branch, so its own children
     * are never searched.
     */
    private static void collect(Container c, List<JCheckBox> boxes) {
        for (Component child : c.getComponents()) {
            if (child instanceof JCheckBox) {
                boxes.add((JCheckBox) child);
            } else if (child instanceof Container) {
                collect((Container) child, boxes);
            }
        }
    }
}
