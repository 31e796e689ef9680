// Stand-in for the outside clustering library's clustering.Datapoint: a small working
// replacement written from this project's calls, not the library itself.
package clustering;

/** One event (cell) of a dataset: its feature and side values, and where it was read from. */
public class Datapoint {

    private final String filename;
    private final double[] vector;
    private final double[] sideVector;
    private final int indexInFile;

    public Datapoint(String filename, double[] vector, double[] sideVector, int indexInFile) {
        this.filename = filename;
        this.vector = vector;
        this.sideVector = sideVector;
        this.indexInFile = indexInFile;
    }

    public String getFilename() {
        return filename;
    }

    public double[] getVector() {
        return vector;
    }

    public double[] getSideVector() {
        return sideVector;
    }

    public int getIndexInFile() {
        return indexInFile;
    }
}
