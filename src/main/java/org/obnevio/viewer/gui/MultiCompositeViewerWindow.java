package org.obnevio.viewer.gui;

import clustering.Cluster;

import ij.gui.StackWindow;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.obnevio.viewer.ExperimentWrapper;
import org.obnevio.viewer.image.MultiCompositeImage;

import util.logger;

/**
 * The window of a MultiCompositeImage, with its channel and z sliders, and a dialog frame beside
 * it that holds the channel check boxes and the cluster table of the selected clustering run.
 */
public class MultiCompositeViewerWindow extends StackWindow {

    /**
     * The only editable column. The model listener saves only on edits of this column.
     */
    private static final int NAME_COLUMN = 1;

    private final MultiCompositeImage mci;
    private final ExperimentWrapper wrapper;
    private final JFrame dialogFrame;
    private final DefaultTableModel clusterTableModel = new DefaultTableModel(new Object[]{"Cluster ID", "Name", "Cells"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == NAME_COLUMN;
        }
    };
    /**
     * Row i of the table is clusters[i]. Rows are added in array order and the table has no
     * sorter.
     */
    private Cluster[] clusters = new Cluster[0];
    private String clusteringRun;

    public MultiCompositeViewerWindow(MultiCompositeImage imp) {
        super(imp);
        mci = imp;
        wrapper = imp.getExperimentWrapper();
        if (wrapper != null) {
            wrapper.setMcvw(this);
        }
        dialogFrame = new JFrame(imp.getTitle());
        // The frame is not closed on its own; close() disposes it with the window.
        dialogFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // channel list
        JPanel channels = new JPanel(new GridLayout(0, 1));
        String[] names = imp.getChannelNames();
        for (int i = 0; i < imp.getNChannels(); i++) {
            // A per-iteration copy, since the listener needs a fixed index.
            int channel = i;
            // A one-channel stack shows each plane as a channel, beyond the names it was given.
            JCheckBox box = new JCheckBox(i < names.length ? names[i] : String.valueOf(i + 1), imp.getActiveChannels()[i]);
            box.addActionListener(e -> mci.setActiveChannel(channel, box.isSelected(), true));
            channels.add(box);
        }

        // cluster table: renaming a cluster saves the names of the run
        clusterTableModel.addTableModelListener(e -> {
            // setRowCount and addRow fire DELETE and INSERT events, and whole-row updates report
            // column -1. So only an edited name reaches the save.
            if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == NAME_COLUMN) {
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++) {
                    clusters[row].setComment((String) clusterTableModel.getValueAt(row, NAME_COLUMN));
                }
                try {
                    // Saves the names of all clusters of the run, not just the edited row.
                    wrapper.saveClusterNames(wrapper.getSelectedSegmRun(), true, clusteringRun, clusters);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(dialogFrame, "An error occurred while saving the cluster names.");
                    logger.showException(ex);
                }
            }
        });

        dialogFrame.add(new JScrollPane(channels), BorderLayout.WEST);
        dialogFrame.add(new JScrollPane(new JTable(clusterTableModel)), BorderLayout.CENTER);
        // Placed to the right of the image window, 500 wide and at least 300 high.
        dialogFrame.setBounds(getX() + getWidth(), getY(), 500, Math.max(300, getHeight()));
        dialogFrame.setVisible(true);

        // a clustering run chosen while no window was open is applied now
        if (wrapper != null && wrapper.getSelectedClusteringRun() != null) {
            // Deferred until after the constructor returns, so a load error dialog comes from a
            // finished window.
            EventQueue.invokeLater(() -> updateClusterTable(wrapper.getSelectedClusteringRun()));
        }
    }

    public JFrame getDialogFrame() {
        return dialogFrame;
    }

    /**
     * Loads the run's clusters into the table. When loading fails, the wrapper's selected
     * clustering run is set to null.
     */
    public void updateClusterTable(String run) {
        try {
            // If loading throws here, nothing has changed yet, so the table keeps the previous
            // run's rows.
            clusters = wrapper.loadClusters(wrapper.getSelectedSegmRun(), true, null, run).getClusters();
            clusteringRun = run;
            clusterTableModel.setRowCount(0);
            for (Cluster c : clusters) {
                clusterTableModel.addRow(new Object[]{c.getID(), c.getComment(), c.getMembers().length});
            }
            // The run is recorded as selected only after its table was filled.
            wrapper.setSelectedClusteringRun(run);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(dialogFrame, "An error occurred while loading the clustering run.");
            logger.showException(e);
            wrapper.setSelectedClusteringRun(null);
        }
    }

    @Override
    public boolean close() {
        // When super.close refuses, the wrapper keeps this window and the dialog stays open.
        if (!super.close()) {
            return false;
        }
        if (wrapper != null) {
            wrapper.setMcvw(null);
        }
        dialogFrame.dispose();
        return true;
    }
}
