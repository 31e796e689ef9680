// Stand-in for the outside clustering library's dataIO.DatasetImporter: a small working
// replacement written from this project's calls, not the library itself.
package dataIO;

import clustering.Datapoint;
import clustering.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatasetImporter {

    /** One datapoint a row of each stub, in order, holding the config's columns by short name. */
    public static Dataset importDataset(DatasetStub[] stubs, ImportConfigObject config) {
        List<Datapoint> datapoints = new ArrayList<>();
        for (DatasetStub stub : stubs) {
            int[] features = columnIndexes(stub, config.getFeatureColumns());
            int[] sides = columnIndexes(stub, config.getSideColumns());
            for (int r = 0; r < stub.getRowCount(); r++) {
                double[] row = stub.getRow(r);
                datapoints.add(new Datapoint(stub.getFileName(), values(row, features), values(row, sides), r));
            }
        }
        return new Dataset(config.getDatasetName(), datapoints.toArray(new Datapoint[0]), config.getFeatureColumns());
    }

    private static int[] columnIndexes(DatasetStub stub, String[] columns) {
        List<String> names = Arrays.asList(stub.getShortColumnNames());
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = names.indexOf(columns[i]);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException("Column " + columns[i] + " is missing in " + stub.getFileName());
            }
        }
        return indexes;
    }

    private static double[] values(double[] row, int[] indexes) {
        double[] values = new double[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            values[i] = row[indexes[i]];
        }
        return values;
    }
}
