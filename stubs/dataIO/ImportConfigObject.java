// Stand-in for the outside clustering library's dataIO.ImportConfigObject: a small working
// replacement written from this project's calls, not the library itself.
package dataIO;

/** What to import from a set of FCS files: the dataset's name, its feature and side columns. */
public class ImportConfigObject {

    public enum RescaleType { NONE }

    public enum TransformationType { NONE }

    private final String datasetName;
    private final String[] featureColumns;
    private final String[] sideColumns;

    /**
     * With RescaleType.NONE and TransformationType.NONE, the only types there are, values are
     * imported as they are, so the rescaling and transformation arguments are not kept.
     */
    public ImportConfigObject(String datasetName, String[] featureColumns, String[] sideColumns,
                              RescaleType rescaleType, TransformationType transformationType,
                              float rescaleParameter, float transformationParameter, boolean limitRows,
                              int rowLimit, float lowerQuantile, float upperQuantile) {
        this.datasetName = datasetName;
        this.featureColumns = featureColumns;
        this.sideColumns = sideColumns;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public String[] getFeatureColumns() {
        return featureColumns;
    }

    public String[] getSideColumns() {
        return sideColumns;
    }
}
