// Stand-in for the outside clustering library's clustering.Dataset: a small working
// replacement written from this project's calls, not the library itself.
package clustering;

/** A named list of datapoints whose vectors hold the given feature columns. */
public class Dataset {

    private final String name;
    private final Datapoint[] datapoints;
    private final String[] featureNames;

    public Dataset(String name, Datapoint[] datapoints, String[] featureNames) {
        this.name = name;
        this.datapoints = datapoints;
        this.featureNames = featureNames;
    }

    public Datapoint[] getDatapoints() {
        return datapoints;
    }

    public int size() {
        return datapoints.length;
    }

    public String[] getFeatureNamesCombined() {
        return featureNames;
    }

    @Override
    public String toString() {
        return name + " (" + size() + " datapoints)";
    }
}
