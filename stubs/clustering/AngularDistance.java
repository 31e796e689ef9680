// Stand-in for the outside clustering library's clustering.AngularDistance: the distance
// measure a ClusterSet is made with. Nothing here calls a distance on it.
package clustering;

public class AngularDistance {
}
