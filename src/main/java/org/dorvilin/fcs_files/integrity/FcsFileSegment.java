/*
 * Describes one inclusive byte range of an FCS file, tagged with a segment type and a segment
 * number. The validator builds one for each region, sorts them by start, and finds gaps and
 * overlaps with distanceBetweenSegments. It adds up sizes with length.
 */
package org.dorvilin.fcs_files.integrity;

public class FcsFileSegment {

    public static final int HEADER_SEGMENT = 1;
    public static final int TEXT_SEGMENT = 2;
    public static final int DATA_SEGMENT = 3;
    public static final int ANALYSIS_SEGMENT = 4;
    public static final int OTHER_SEGMENT = 5;
    public static final int PADDING_SEGMENT = 6;

    /**
     * Holds one of the *_SEGMENT constants; humanName maps any other value to N/A.
     */
    public int type;
    public int dataSegmentNumber;
    /**
     * start and end are both inclusive byte offsets.
     */
    public long start;
    public long end;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDataSegmentNumber() {
        return dataSegmentNumber;
    }

    public void setDataSegmentNumber(int dataSegmentNumber) {
        this.dataSegmentNumber = dataSegmentNumber;
    }

    public long getStart() {
        return start;
    }

    /**
     * Takes an int that is widened to long, so this setter cannot give an offset beyond the int
     * range.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Package-private, so only this package creates segments.
     */
    FcsFileSegment(int type, int dataSegmentNumber, long start, long end) {
        this.type = type;
        this.dataSegmentNumber = dataSegmentNumber;
        this.start = start;
        this.end = end;
    }

    public boolean isPadding() {
        boolean result = false;
        if (type == PADDING_SEGMENT) {
            result = true;
        }
        return result;
    }

    public long length() {
        // A 0..0 range counts as empty rather than as the single byte 0; otherwise the length is
        // inclusive, so 58..1057 gives 1000.
        if (start == 0 && end == 0) {
            return 0;
        }
        return (end - start) + 1;
    }

    /**
     * Counts the bytes strictly between two ranges: positive for a gap, 0 when they touch,
     * negative when they overlap. Example: 0..57 then 58..100 gives 58 - 57 - 1 = 0. The first
     * argument must not start after the second, or IllegalArgumentException is thrown, and the
     * long result is narrowed to int.
     */
    public static int distanceBetweenSegments(FcsFileSegment fcsFileSegment1, FcsFileSegment fcsFileSegment2) {
        if (fcsFileSegment1.getStart() > fcsFileSegment2.getStart()) {
            throw new IllegalArgumentException("fcsFileSegment1 must occur before fcsFileSegment2");
        }
        return (int) (fcsFileSegment2.getStart() - fcsFileSegment1.getEnd() - 1);
    }

    public String humanName() {
        String name = "";

        switch (type) {

            case FcsFileSegment.HEADER_SEGMENT:
                name = "Header Segment";
                break;
            case FcsFileSegment.TEXT_SEGMENT:
                name = "Text Segment";
                break;
            case FcsFileSegment.DATA_SEGMENT:
                name = "Data Segment";
                break;
            case FcsFileSegment.ANALYSIS_SEGMENT:
                name = "Analysis Segment";
                break;
            case FcsFileSegment.OTHER_SEGMENT:
                name = "Other Segment";
                break;
            case FcsFileSegment.PADDING_SEGMENT:
                name = "Padding";
                break;
            default:
                name = "N/A";
        }
        return name;
    }

    @Override
    public String toString() {
        return "FcsFileSegment [type=" + type + ", dataSegmentNumber=" + dataSegmentNumber + ", start=" + start + ", end=" + end
               + "]";
    }

}
