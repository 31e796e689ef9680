/*
 * Tests ExperimentWrapper against experiment folders that TestExperiment writes into a temporary
 * directory. The tests cover reading Experiment.json, reading a segmentation run's compensated FCS
 * files into one Dataset, matching a clustering run's FCS files to those cells, and saving and
 * loading cluster names. experimentWithCells builds the shared fixture: two regions whose cells
 * carry their region in Z and a CD4 value that tells each cell apart.
 */
package org.obnevio.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clustering.Cluster;
import clustering.Datapoint;
import clustering.Dataset;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obnevio.viewer.clustering.ClusterEx;

class ExperimentWrapperTest {

    private static final String[] EXPRESSION_COLUMNS = {"X", "Y", "Z", "CD4"};
    private static final String[] CLUSTER_COLUMNS = {"X", "Y", "Z", "cluster_id"};

    @TempDir
    File root;

    @Test
    void readsExperimentJsonAndRejectsAMalformedOne() throws Exception {
        TestExperiment.create(root, 2, 3, 4, 5, new String[]{"DAPI", "CD4"}, 7);
        Experiment exp = new ExperimentWrapper(root).exp;
        assertArrayEquals(new String[]{"R1", "R2"}, exp.getRegion_names());
        assertArrayEquals(new int[]{1, 2}, exp.getRegIdx());
        assertEquals(3, exp.getRegionWidthInTiles());
        assertEquals(4, exp.getRegionHeightInTiles());
        assertEquals(5, exp.getNum_cycles());
        assertArrayEquals(new String[]{"DAPI", "CD4"}, exp.getChannel_names());
        assertEquals(7, exp.getNum_z_planes());

        // Overwriting the file with truncated JSON must make the constructor fail; any exception
        // counts, because Gson's parse error is not an IOException.
        TestExperiment.write(new File(root, "Experiment.json"), "{\"regIdx\": [1,");
        assertThrows(Exception.class, () -> new ExperimentWrapper(root));
    }

    /** Region 1 holds cells at (10+i, 20, 1), region 2 at (30+i, 40, 2), with CD4 = 100*region+i. */
    private ExperimentWrapper experimentWithCells() throws Exception {
        TestExperiment.create(root, 2, 1, 1, 1, new String[]{"DAPI"}, 1);
        File fcs = new File(root, "processed/segm/run1/FCS/compensated");
        TestExperiment.writeFcs(new File(fcs, "reg002_run1_compensated.fcs"), EXPRESSION_COLUMNS, cells(2, 2));
        TestExperiment.writeFcs(new File(fcs, "reg001_run1_compensated.fcs"), EXPRESSION_COLUMNS, cells(1, 3));
        // This uncompensated file holds one region-1 cell, which must stay out of a dataset loaded
        // with compensated set to true.
        TestExperiment.writeFcs(new File(fcs, "reg001_run1_uncompensated.fcs"), EXPRESSION_COLUMNS, cells(1, 1));
        return new ExperimentWrapper(root);
    }

    private static float[][] cells(int region, int count) {
        float[][] rows = new float[count][];
        for (int i = 0; i < count; i++) {
            // For example, cells(2, 2) gives rows {30.5, 40, 2, 200} and {31.5, 40, 2, 201}; the
            // .5 in X means that matching by position has to truncate rather than compare exactly.
            rows[i] = new float[]{(region == 1 ? 10 : 30) + i + 0.5f, 20 * region, region, 100 * region + i};
        }
        return rows;
    }

    @Test
    void loadExpressionDatasetReadsEveryRegionInOrder() throws Exception {
        Dataset ds = experimentWithCells().loadExpressionDataset("run1", true, null);
        // There are five rows: the three cells of region 1, then the two of region 2, even though
        // the region 2 file was written first.
        assertEquals(5, ds.size());
        assertArrayEquals(EXPRESSION_COLUMNS, ds.getFeatureNamesCombined());
        Datapoint[] dp = ds.getDatapoints();
        assertArrayEquals(new double[]{10.5, 20, 1, 100}, dp[0].getVector());
        assertArrayEquals(new double[]{31.5, 40, 2, 201}, dp[4].getVector());
        assertEquals("reg002_run1_compensated.fcs", dp[4].getFilename());
        // The index in the file counts from 0: dp[4] is the second row of the region 2 file.
        assertEquals(1, dp[4].getIndexInFile());
    }

    @Test
    void loadClustersMatchesCellsByRowOrByPosition() throws Exception {
        ExperimentWrapper er = experimentWithCells();
        Dataset ds = er.loadExpressionDataset("run1", true, null);
        Datapoint[] dp = ds.getDatapoints();
        File run = new File(root, "processed/segm/run1/FCS/compensated/clust1");

        // equal row counts: row i of a region's file is cell i of that region; positions are not read
        File a = new File(run, "reg001_clust_compensated.fcs"), b = new File(run, "reg002_clust_compensated.fcs");
        // Rows 0 to 2 of region 1 and rows 0 to 1 of region 2 map onto dp[0] to dp[4], giving
        // cluster 1 = dp[0], dp[2] and cluster 2 = dp[1], dp[3], dp[4].
        TestExperiment.writeFcs(a, CLUSTER_COLUMNS, new float[][]{{0, 0, 0, 1}, {0, 0, 0, 2}, {0, 0, 0, 1}});
        TestExperiment.writeFcs(b, CLUSTER_COLUMNS, new float[][]{{0, 0, 0, 2}, {0, 0, 0, 2}});
        Map<Integer, String> names = new HashMap<>();
        names.put(1, "T");
        // names gives a comment only to the IDs it holds, so cluster 2, which has no entry, gets
        // an empty comment.
        Map<Integer, Cluster> byId = byId(ExperimentWrapper.loadClusters(ds, new File[]{a, b}, names, CLUSTER_COLUMNS, -1));
        assertArrayEquals(new Datapoint[]{dp[0], dp[2]}, byId.get(1).getMembers());
        assertArrayEquals(new Datapoint[]{dp[1], dp[3], dp[4]}, byId.get(2).getMembers());
        assertEquals("T", byId.get(1).getComment());
        assertEquals("", byId.get(2).getComment());

        // fewer rows: cells are found by their integer X_Y_Z, and an unknown position is skipped
        TestExperiment.writeFcs(a, CLUSTER_COLUMNS, new float[][]{{12, 20, 1, 5}, {99, 99, 9, 5}});
        TestExperiment.writeFcs(b, CLUSTER_COLUMNS, new float[][]{{30.9f, 40, 2, 6}});
        byId = byId(ExperimentWrapper.loadClusters(ds, new File[]{a, b}, new HashMap<>(), CLUSTER_COLUMNS, -1));
        assertEquals(2, byId.size());
        assertArrayEquals(new Datapoint[]{dp[2]}, byId.get(5).getMembers());
        assertSame(dp[3], byId.get(6).getMembers()[0]);

        // a clustered file without position columns is refused
        assertThrows(IllegalStateException.class, () -> ExperimentWrapper.loadClusters(ds, new File[]{a}, new HashMap<>(),
                new String[]{"cluster_id", "CD4"}, -1));
    }

    /**
     * Indexes the clusters by ID so that the assertions do not depend on the order of the returned
     * array.
     */
    private static Map<Integer, Cluster> byId(Cluster[] clusters) {
        Map<Integer, Cluster> map = new HashMap<>();
        Arrays.stream(clusters).forEach(c -> map.put(c.getID(), c));
        return map;
    }

    @Test
    void savedClusterNamesLoadBack() throws Exception {
        ExperimentWrapper er = experimentWithCells();
        new File(er.getFCSBaseFolder("run1", true, null), "clust1").mkdirs();
        Cluster t = new ClusterEx(new Datapoint[0], null, null, "T cells");
        t.setID(1);
        Cluster b = new ClusterEx(new Datapoint[0], null, null, "B");
        b.setID(12);
        er.saveClusterNames("run1", true, "clust1", new Cluster[]{t, b});
        Map<Integer, String> names = er.loadClusterNames("run1", true, null, "clust1");
        assertEquals(2, names.size());
        assertEquals("T cells", names.get(1));
        assertEquals("B", names.get(12));
        // A clustering run with no saved names yields an empty map rather than an error.
        assertEquals(0, er.loadClusterNames("run1", true, null, "other").size());
    }
}
