// Stand-in for the outside clustering library's clustering.Cluster: a small working
// replacement written from this project's calls, not the library itself.
package clustering;

/**
 * A group of datapoints with an id and a comment, its name. The centre (vector and side vector)
 * is taken but not kept, since nothing in this project reads it back.
 */
public class Cluster {

    private final Datapoint[] members;
    private String comment;
    private int id;

    public Cluster(Datapoint[] members, double[] vector, double[] sideVector, String comment) {
        this.members = members;
        this.comment = comment;
    }

    public Datapoint[] getMembers() {
        return members;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
