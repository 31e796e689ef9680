/*
 * A Swing panel that lets the user pick an experiment folder holding Experiment.json, wraps it in
 * an ExperimentWrapper and then opens a Z-stack montage or a single tile through an ImageOpener.
 * Once an experiment loads, configureOptions turns on the controls, fills the segmentation-run
 * combobox and sets the region and tile spinner ranges. Choosing a segmentation run rebuilds the
 * clustering-run combobox. Choosing a clustering run stores it in the wrapper, or passes it to an
 * open viewer window. Most listeners do nothing while er is null, so the experiment must be opened
 * first. File upgrades run through a FileUpgrader in the background behind a modal progress
 * dialog, and configureOptions runs again when they finish.
 */
package org.obnevio.viewer.gui;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.obnevio.viewer.ExperimentWrapper;
import org.obnevio.viewer.FileUpgrader;
import org.obnevio.viewer.image.CODEXImageOpener;
import org.obnevio.viewer.image.ImageOpener;
import org.obnevio.viewer.image.MultiCompositeImage;

import util.logger;

/**
 * Experiment selection panel.
 * Allows selecting an experiment, choose a segmentation run, visualize montage and tiles.
 */

public class PanExperimentControl extends JPanel {

    /**
     * Matches names that start with "reg", exactly three digits and an underscore:
     * "reg001_cells.fcs" matches, but "reg1_cells.fcs" and "region001.fcs" do not.
     */
    private static final String FCS_REGION_REGEX = "^reg[0-9]{3}_.*";
    /**
     * A format pattern: String.format with region 7 gives "^reg007_.*", so only that region's
     * files match. Ids above 999 give four digits and would never match the three-digit filter
     * above.
     */
    private static final String FCS_SPECIFIC_REGION_REGEX = "^reg%03d_.*";
    /**
     * A marker entry in the clustering combobox; selecting it clears the wrapper's clustering run
     * instead of naming a folder.
     */
    public final static String NO_CLUSTERING = "No clustering";

    private JButton selectExperimentButton = new JButton("Open experiment folder");
    private JButton upgradeFilesButton = new JButton("Upgrade Files");
    private JButton selectClusteringButton = new JButton("Add custom clustering folder");
    private JLabel labelSelectedExp = new JLabel();

    private JButton openMontageButton = new JButton("Open montage");
    private JButton openTileButton = new JButton("Open tile");
    /**
     * The spinners start with the range 1..1 until configureOptions sets bounds from the loaded
     * experiment.
     */
    private JSpinner spinRegion = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
    private JSpinner spinTileX = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
    private JSpinner spinTileY = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

    /**
     * Holds null until an experiment opens, and the listeners check for that.
     */
    private ExperimentWrapper er = null;
    private FileUpgrader upgrader = null;
    private JComboBox<String> cmbSegmRun = new JComboBox<>();
    private JComboBox<String> cmbClusteringRun = new JComboBox<>();
    /**
     * Built in configureOptions from the current wrapper, so it always matches the latest
     * experiment.
     */
    private ImageOpener codexOpener = null;
    // current experiment path
    private String selectedExperimentPath = "./";

    public PanExperimentControl() {
        setLayout(new GridBagLayout());

        // Together with the disabled montage and clustering buttons below, this keeps actions that
        // need an experiment off until configureOptions enables them.
        openTileButton.setEnabled(false);
        // select experiment
        GridBagConstraints gbc = new GridBagConstraints();
        add(selectExperimentButton, gbc);

        // upgrade files button
        gbc = new GridBagConstraints();
        // Column 5 of row 0 puts the upgrade button to the right of the path label, which spans
        // columns 1 to 4.
        gbc.gridx = 5;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(upgradeFilesButton, gbc);
        upgradeFilesButton.setEnabled(false);
        // Hidden as well as disabled, so it only appears once configureOptions finds something to
        // upgrade.
        upgradeFilesButton.setVisible(false);

        // experiment name line
        int gridy = 0;
        // Row 0 is shared with the open button, which was added with default constraints and lands
        // at the left.
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.gridwidth = 4;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(labelSelectedExp, gbc);
        gridy += 1;

        // choose segmentation run
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel(" Segmentation run:"), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        // A width of 6 spans columns 1 to 6, the full width to the right of the row label.
        gbc.gridwidth = 6;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(cmbSegmRun, gbc);
        gridy += 1;

        // choose clustering run
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel(" Clustering run:"), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        // A width of 4 leaves columns 5 and 6 for the add-clustering button on the same row.
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(cmbClusteringRun, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 5;
        gbc.gridy = gridy;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.EAST;
        add(selectClusteringButton, gbc);
        selectClusteringButton.setEnabled(false);
        gridy += 1;

        // choose region (full Z stack montage)
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(openMontageButton, gbc);
        openMontageButton.setEnabled(false);

        // region
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("Region:"), gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(spinRegion, gbc);

        gridy += 1;

        // open tile
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        add(openTileButton, gbc);

        // tile X
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("Tile X:"), gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(spinTileX, gbc);

        // tile Y
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = gridy;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(new JLabel("Tile Y:"), gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 4;
        gbc.gridy = gridy;
        // This is the only nonzero weightx, so this cell takes all extra width and the other
        // columns stay packed to the left.
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(spinTileY, gbc);

        // add custom clustering folder
        selectClusteringButton.addActionListener(e -> {
            // The run check below reads region indexes and folders from the wrapper, so it cannot
            // work without an experiment.
            if (er == null) {
                return;
            }
            // select clustering
            JFileChooser jfc = new JFileChooser(getSelectedExperimentPath());
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int state = jfc.showOpenDialog(PanExperimentControl.this);
            if (state == JFileChooser.APPROVE_OPTION) {
                File newClustering = jfc.getSelectedFile();

                // sanity checks
                String errorText = null;
                // listFiles returns null when the path cannot be listed, so the null test below
                // covers that case as well as an empty folder.
                File[] fcsFiles = newClustering.listFiles(pathname ->
                        pathname.isFile() && pathname.getName().endsWith(ExperimentWrapper.FCS_POSTFIX));
                if (fcsFiles == null || fcsFiles.length == 0) {
                    errorText = "No FCS files found. Please select another folder.";
                } else {
                    // filter FCS files
                    List<File> matchedFcs = Arrays.stream(fcsFiles)
                            .filter(pathname -> pathname.getName().matches(FCS_REGION_REGEX))
                            .sorted()
                            .collect(Collectors.toList());
                    if (matchedFcs.size() == 0) {
                        errorText = "No FCS files matching convention <regXXX_file-name.fcs> were found. Please select another folder.";
                    } else {
                        // sanity check for all region indexes
                        int[] regIdx = er.exp.getRegIdx();
                        for (int regId : regIdx) {
                            List<File> matchedFcsForRegion = matchedFcs.stream()
                                    .filter(pathname -> pathname.getName().matches(String.format(FCS_SPECIFIC_REGION_REGEX, regId)))
                                    .collect(Collectors.toList());
                            if (matchedFcsForRegion.size() == 0) {
                                errorText = String.format("There is no FCS file for {%d} region.", regId);
                                break;
                            } else if (matchedFcsForRegion.size() > 1) {
                                errorText = String.format("There are duplicate FCS files for {%d} region.", regId);
                                break;
                            }
                        }
                    }
                }

                if (errorText == null) { // no errors
                    try {
                        // put under correct folder
                        String customClusteringRunName = newClustering.getName();
                        String runName = (String) cmbSegmRun.getSelectedItem();
                        File clusteringBaseDir = er.getFCSBaseFolder(runName, true, null);
                        // check for duplicates
                        File[] duplicates = Objects.requireNonNull(clusteringBaseDir.listFiles(file -> file.isDirectory() && file.getName().equals(customClusteringRunName)));
                        if (duplicates.length > 0) {
                            errorText = "A folder with this name already exists, please rename and try again.";
                            // Returning here skips the confirm dialog and the copy, so an existing
                            // run folder is never merged or overwritten.
                            JOptionPane.showMessageDialog(PanExperimentControl.this, errorText);
                            return;
                        }
                        int selectedOption = JOptionPane.showConfirmDialog(null,
                                "Do you confirm that the custom clustering folder you selected is correct?",
                                "Custom clustering",
                                JOptionPane.YES_NO_OPTION);
                        // Declining resets the combobox to the marker entry, which fires the
                        // clustering listener and clears the wrapper's selection.
                        if (selectedOption != JOptionPane.YES_OPTION) {
                            cmbClusteringRun.setSelectedItem(NO_CLUSTERING);
                            return;
                        }

                        // FCS files are correct, copy files
                        FileUtils.copyDirectoryToDirectory(newClustering, clusteringBaseDir);

                        // add to combox
                        cmbClusteringRun.addItem(customClusteringRunName);
                        // select immediately if no viewer window is open
                        if (er.getMcvw() == null) {
                            // With a viewer open the new run is only listed, not selected, because
                            // selecting it would make the clustering listener load it into that
                            // window.
                            cmbClusteringRun.setSelectedItem(customClusteringRunName);
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(PanExperimentControl.this, "An error occurred while adding a clustering run.");
                        logger.print(ExceptionUtils.getStackTrace(ex));
                    }
                } else {
                    JOptionPane.showMessageDialog(PanExperimentControl.this, errorText);
                }
            }
        });

        // open montage
        openMontageButton.addActionListener(e -> {
            if (er == null || codexOpener == null) return;
            try {
                // get region selection
                int region = (Integer) spinRegion.getValue();
                // The region is stored before opening, so it stays set even if opening the montage
                // throws.
                er.setSelectedRegion(region);
                MultiCompositeImage mci = codexOpener.openVirtualZStackMontage(region);
                mci.show();
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(PanExperimentControl.this, "An error occurred while opening the montage.");
                logger.print(ExceptionUtils.getStackTrace(exception));
            }
        });

        // open tile
        openTileButton.addActionListener(e -> {
            if (er == null || codexOpener == null) return;
            try {
                er.setSelectedRegion((Integer) spinRegion.getValue());
                // Region and tile coordinates are 1-based, and configureOptions bounds them
                // through the spinner models.
                MultiCompositeImage mci = codexOpener.openTile((Integer) spinRegion.getValue(),
                        (Integer) spinTileX.getValue(),
                        (Integer) spinTileY.getValue());
                mci.show();
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(PanExperimentControl.this, "An error occurred while opening the tile.");
                logger.print(ExceptionUtils.getStackTrace(exception));
            }
        });

        // update clustering cmb according to segm run
        cmbSegmRun.addActionListener(e -> {
            if (er == null) return;
            String runName = (String) cmbSegmRun.getSelectedItem();
            // The clustering list depends on the segmentation run, so the run is stored first and
            // its clustering names are listed next.
            er.setSelectedSegmRun(runName);
            // update FCS combobox
            DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<>();
            Arrays.stream(er.getClusteringRunNames(runName, true, null))
                    .forEach(s->cbm.addElement(s));
            // setModel fires no action event, so the clustering listener does not run here. The
            // new model's first entry, selected by DefaultComboBoxModel, is passed to the wrapper
            // explicitly.
            cmbClusteringRun.setModel(cbm);
            // select / save first item
            er.setSelectedClusteringRun((String)cmbClusteringRun.getSelectedItem());
        });

        cmbClusteringRun.addActionListener(e -> {
            if (er == null) return;
            String clusteringRun = (String) cmbClusteringRun.getSelectedItem();
            if (NO_CLUSTERING.equals(clusteringRun)) {
                er.setSelectedClusteringRun(null);
                return;
            }

            // With a viewer open, the window loads the table itself. The wrapper's selection is
            // then read back to decide what the combobox should show.
            MultiCompositeViewerWindow mcvw = er.getMcvw();
            // automatically update selected clustering run
            if (mcvw != null) {
                mcvw.updateClusterTable(clusteringRun);
                // if unsuccessful -> set to no clustering
                // throws additional event
                if (er.getSelectedClusteringRun() == null) {
                    // Each of these setSelectedItem calls fires this listener again, which brings
                    // the combobox in line with the wrapper.
                    cmbClusteringRun.setSelectedItem(NO_CLUSTERING);
                } else if (!er.getSelectedClusteringRun().equals(clusteringRun)) {
                    cmbClusteringRun.setSelectedItem(er.getSelectedClusteringRun());
                }
            } else {
                // With no viewer open there is nothing to load, so the name is just recorded for
                // later.
                er.setSelectedClusteringRun(clusteringRun);
            }
        });

        // upgrade files
        upgradeFilesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startUpgrade();
            }
        });

        // select experiment
        selectExperimentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser(getSelectedExperimentPath());
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int state = jfc.showOpenDialog(PanExperimentControl.this);
                if (state != JFileChooser.APPROVE_OPTION) return;
                // The chosen folder must contain Experiment.json directly; subfolders are not
                // searched.
                File expJ = new File(jfc.getSelectedFile().getAbsolutePath() + File.separator + "Experiment.json");
                if (!expJ.exists()) {
                    JOptionPane.showMessageDialog(PanExperimentControl.this, "Selected directory doesn't contain Experiment.json file.");
                    return;
                }
                // on successful experiment selection
                try {
                    // If the wrapper constructor throws, er and the panel keep the previous
                    // experiment.
                    er = new ExperimentWrapper(jfc.getSelectedFile());
                    labelSelectedExp.setText(jfc.getSelectedFile().getAbsolutePath());
                    // update all components
                    configureOptions();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(PanExperimentControl.this, "An error occurred while parsing the experiment.");
                    logger.print(ExceptionUtils.getStackTrace(ex));
                }
            }
        });
        // size
        setBounds(200, 300, 800, 600);
    }

    /**
     * Updates the experiment panel with valid options.
     */
    public void configureOptions() {
        // A fresh upgrader only checks what can be upgraded. requiresUpgrade takes priority over
        // canUpgradeSegmRun and also shows a dialog each time it is true, including after an
        // upgrade.
        upgrader = new FileUpgrader();
        upgrader.experimentWrapper = er;

        // experiment is able to be upgraded
        if (upgrader.requiresUpgrade()) {
            JOptionPane.showMessageDialog(PanExperimentControl.this,
                    "This experiment may require upgrading.");
            upgradeFilesButton.setEnabled(true);
            upgradeFilesButton.setVisible(true);
            upgradeFilesButton.setText("Upgrade Experiment Files");
        } else if (upgrader.canUpgradeSegmRun()) {
            upgradeFilesButton.setEnabled(true);
            upgradeFilesButton.setVisible(true);
            upgradeFilesButton.setText("Upgrade SegmRun Files");
        } else {
            upgradeFilesButton.setEnabled(false);
            upgradeFilesButton.setVisible(false);
        }

        // assign Codex opener
        codexOpener = new CODEXImageOpener(er);
        // segmentation runs, first one autoselected
        if (er.getSegmRunNames() != null) {
            // A null list of run names is treated like an empty one.
            cmbSegmRun.setModel(new DefaultComboBoxModel<>(er.getSegmRunNames()));
        } else {
            cmbSegmRun.setModel(new DefaultComboBoxModel<>());
        }
        if (cmbSegmRun.getModel().getSize() > 0) {
            // setSelectedIndex fires the segmentation listener, which rebuilds the clustering
            // model for this run before the lines below run.
            cmbSegmRun.setSelectedIndex(0);
            er.setSelectedSegmRun((String) cmbSegmRun.getSelectedItem());
        } else {
            // With no run, the previous experiment's clustering runs are dropped as well.
            cmbClusteringRun.setModel(new DefaultComboBoxModel<>());
        }

        // other options
        openMontageButton.setEnabled(true);
        openTileButton.setEnabled(true);
        selectClusteringButton.setEnabled(true);
        // It is appended after that rebuild so the marker survives as the last entry. With no
        // segmentation runs, the list holds only the marker.
        cmbClusteringRun.addItem(PanExperimentControl.NO_CLUSTERING);

        // update regions for experiment
        spinRegion.setModel(new SpinnerNumberModel(1, 1, er.exp.getRegion_names().length, 1));
        // SpinnerNumberModel throws IllegalArgumentException when the maximum is below the initial
        // value 1. A region or tile count of zero therefore makes this method throw after the
        // combos are already set.
        spinTileX.setModel(new SpinnerNumberModel(1, 1, er.exp.getRegionWidthInTiles(), 1));
        spinTileY.setModel(new SpinnerNumberModel(1, 1, er.exp.getRegionHeightInTiles(), 1));

    }

    public String getSelectedExperimentPath() {
        return selectedExperimentPath;
    }

    public void setSelectedExperimentPath(String selectedExperimentPath) {
        this.selectedExperimentPath = selectedExperimentPath;
    }

    /**
     * Copies this panel's path into the label of data; getData below reads data's label text back
     * into this panel's path.
     */
    public void setData(PanExperimentControl data) {
        data.labelSelectedExp.setText(selectedExperimentPath);
    }

    public void getData(PanExperimentControl data) {
        selectedExperimentPath = data.labelSelectedExp.getText();
    }

    /**
     * Always returns false, whatever data holds.
     */
    public boolean isModified(PanExperimentControl data) {
        return false;
    }

    public void startUpgrade() {
        // A typed null Dialog makes Java pick the JDialog(Dialog, String, boolean) constructor,
        // since a bare null would be ambiguous between owner types. The dialog is modal, with no
        // owner.
        Dialog d = null;
        final JDialog dlgProgress = new JDialog(d, "Upgrading Files", true);
        // Places a 500x90 box so that its centre sits at the centre of the screen.
        dlgProgress.setBounds(
                (Toolkit.getDefaultToolkit().getScreenSize().width / 2) - 250,
                (Toolkit.getDefaultToolkit().getScreenSize().height / 2) - 45,
                500, 90
        );

        final JLabel lblStatus = new JLabel("Working...");
        final JProgressBar pbProgress = new JProgressBar(0, 100);
        pbProgress.setIndeterminate(true);
        dlgProgress.add("North", lblStatus);
        dlgProgress.add("Center", pbProgress);
        // The user cannot close the dialog while work runs; done() turns on closing once the
        // upgrade finishes.
        dlgProgress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlgProgress.setSize(500, 90);

        // process, done, get and execute follow the SwingWorker contract. Status updates reach the
        // dialog through process, and done reads the boolean result.
        FileUpgrader upgrade = new FileUpgrader() {
            @Override
            protected void done() {
                try {
                    boolean status = get();
                    if (status) {
                        lblStatus.setText("File upgrade successful");
                        pbProgress.setIndeterminate(false);
                        pbProgress.setValue(100);
                    } else {
                        lblStatus.setText("File upgrade error");
                    }
                } catch (InterruptedException e) {
                    lblStatus.setText("File upgrade interrupted");
                } catch (ExecutionException e) {
                    // ExecutionException wraps an exception thrown by the background task; the
                    // cause is not shown.
                    lblStatus.setText("File upgrade interrupted with exception");
                }
                dlgProgress.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // Refreshing the panel shows the upgraded files and checks the upgrade state
                // again. It also resets the segmentation run to the first entry.
                configureOptions();
            }

            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    // A message like "Progress:42.7" splits to "42.7", parses to 42.7 and is cut
                    // to 42. Any other message becomes the status text, and the bar goes back to
                    // indeterminate.
                    if (msg.startsWith("Progress:")) {
                        pbProgress.setIndeterminate(false);
                        pbProgress.setValue((int) Double.parseDouble(msg.split(":")[1]));
                    } else {
                        pbProgress.setIndeterminate(true);
                        lblStatus.setText(msg);
                    }
                }
            }
        };

        // start upgrading files
        upgrade.experimentWrapper = er;
        // The worker must start before setVisible, because a modal dialog blocks this call until
        // it closes. Closing is disabled until done(), so the reverse order would never start the
        // upgrade.
        upgrade.execute();
        dlgProgress.setVisible(true);
    }
}
