/*
 * Lets Collections.sort order segments; equal starts compare as 0, so a stable sort leaves ties in
 * place.
 */
package org.dorvilin.fcs_files.integrity;

import java.util.Comparator;

// Orders segments by ascending start byte.
class FcsFileSegmentStartPositionComparator implements Comparator<FcsFileSegment> {
    @Override
    public int compare(FcsFileSegment fcsFileSegment1, FcsFileSegment fcsFileSegment2){

        // Taking the signum of the difference as a double gives -1, 0 or 1, so no long difference
        // is cut down to an int.
        return (int) Math.signum((double) fcsFileSegment1.getStart() - fcsFileSegment2.getStart());
    }
}
