// Stand-in for the outside clustering library's clustering.ClusterSet: a small working
// replacement written from this project's calls, not the library itself.
package clustering;

/** The clusters that one clustering run made of a dataset. */
public class ClusterSet {

    private final Cluster[] clusters;

    /**
     * Only the clusters are kept: the id, the dataset, the distance measure and the trailing
     * arguments describe how the run was made, and nothing in this project reads them back.
     */
    public ClusterSet(int id, Dataset dataset, Cluster[] clusters, AngularDistance distanceMeasure,
                      String clusteringAlgorithm, String parameters, int mainParameter, String comment) {
        this.clusters = clusters;
    }

    public Cluster[] getClusters() {
        return clusters;
    }
}
