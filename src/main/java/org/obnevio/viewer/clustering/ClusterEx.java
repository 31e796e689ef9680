package org.obnevio.viewer.clustering;

import clustering.Cluster;
import clustering.Datapoint;

/**
 * A cluster of the viewer's cluster table, made by ExperimentWrapper.loadClusters from a
 * clustering run's FCS files.
 */
public class ClusterEx extends Cluster {

    /**
     * Passes all four arguments to Cluster unchanged.
     */
    public ClusterEx(Datapoint[] members, double[] vector, double[] sideVector, String comment) {
        super(members, vector, sideVector, comment);
    }
}
