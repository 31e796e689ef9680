/*
 * Checks an FcsFile's byte layout and keywords and collects the findings as result records. The
 * constructor turns the header, text, data and optional analysis byte ranges into segments and
 * sorts them by start. It then fills each gap with a padding segment and logs a warning for each
 * overlap between neighbours. runValidations runs the bit-length, event-count, file-length,
 * required-keyword and spill-string checks in that order. All of them append to one shared result
 * list that already holds any overlap warnings, and a single 'valid' record is added only when
 * that list is still empty at the end.
 */
package org.dorvilin.fcs_files.integrity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.dorvilin.fcs_files.events.FcsFile;

public class FcsFileIntegrityValidator {

    // Severity
    public static final int FILE_INTEGRITY_ERROR = 10;
    public static final int FILE_INTEGRITY_WARNING = 5;
    public static final int FILE_INTEGRITY_INFO = 1;
    public static final int FILE_INTEGRITY_VALID = 0;

    // Problem Codes
    public static final int FILE_IS_VALID = 0;
    /**
     * Problem codes are independent of severity, so the same code can be reported at different
     * levels, as FILE_TRUNCATED is.
     */
    public static final int FILE_TRUNCATED = 1;
    public static final int OVERLAPPING_SEGMENTS = 2;
    public static final int MISSING_REQUIRED_KEYWORDS = 3;
    public static final int INVALID_REQUIRED_KEYWORD_VALUES = 4;
    public static final int TRUNCATED_DATA_SEGMENT = 5;
    public static final int INVALID_BIT_LENGTH = 6;

    /**
     * Public and mutable; every check reads the file through this field, so replacing it after
     * construction leaves the segment list describing the old file.
     */
    public FcsFile fcsFile;
    /**
     * Kept sorted by start byte; after construction it holds the real segments plus one padding
     * segment for every gap.
     */
    public ArrayList<FcsFileSegment> fcsFileSegments = new ArrayList<FcsFileSegment>();
    /**
     * Filled partly by the constructor (overlap warnings) and partly by runValidations; nothing in
     * the class clears it.
     */
    public ArrayList<FcsFileIntegrityValidatorResult> fcsFileIntegrityValidatorResults = new ArrayList<FcsFileIntegrityValidatorResult>();

    /**
     * Blocks creation without a file, since every check dereferences fcsFile.
     */
    private FcsFileIntegrityValidator() {
    }

    /**
     * Segments must exist before padding can be computed, so the two calls run in this order; the
     * checks themselves wait for runValidations. A null file is rejected with
     * IllegalArgumentException.
     */
    public FcsFileIntegrityValidator(FcsFile fcsFile) {
        if (fcsFile != null) {
            this.fcsFile = fcsFile;
            processFcsFileSegments();
            calculatePadding();
        }
        else {
            throw new IllegalArgumentException("Fcs File cannot be null. fcsFile = " + fcsFile);
        }
    }

    public FcsFile getFcsFile() {
        return fcsFile;
    }

    public void setFcsFile(FcsFile fcsFile) {
        this.fcsFile = fcsFile;
    }

    public ArrayList<FcsFileSegment> getFcsFileSegments() {
        return fcsFileSegments;
    }

    public void setFcsFileSegments(ArrayList<FcsFileSegment> fcsFileSegments) {
        this.fcsFileSegments = fcsFileSegments;
    }

    public ArrayList<FcsFileIntegrityValidatorResult> getFcsFileIntegrityValidatorResults() {
        return fcsFileIntegrityValidatorResults;
    }

    public void setFcsFileIntegrityValidatorResults(ArrayList<FcsFileIntegrityValidatorResult> fcsFileIntegrityValidatorResults) {
        this.fcsFileIntegrityValidatorResults = fcsFileIntegrityValidatorResults;
    }

    public void processFcsFileSegments() {
        // Every segment gets number 0 here, so padding segments, which copy the number of the
        // segment before them, get 0 as well.
        int dataSegmentNumber = 0;
        // Header Segment
        FcsFileSegment headerSegment = new FcsFileSegment(FcsFileSegment.HEADER_SEGMENT, dataSegmentNumber, 0, 57);
        fcsFileSegments.add(headerSegment);

        // Text Segment
        FcsFileSegment textSegment = new FcsFileSegment(FcsFileSegment.TEXT_SEGMENT, dataSegmentNumber, fcsFile.textStart, fcsFile.textEnd);
        fcsFileSegments.add(textSegment);

        // Data Segment
        FcsFileSegment dataSegment = new FcsFileSegment(FcsFileSegment.DATA_SEGMENT, dataSegmentNumber, fcsFile.dataStart, fcsFile.dataEnd);
        fcsFileSegments.add(dataSegment);

        // Analysis Segment
        if (fcsFile.hasAnalysisSegement()) {
            FcsFileSegment analysisSegment = new FcsFileSegment(FcsFileSegment.ANALYSIS_SEGMENT, dataSegmentNumber, fcsFile.analysisStart, fcsFile.analysisEnd);
            fcsFileSegments.add(analysisSegment);
        }

        // The file's offsets need not come in header, text, data order, and calculatePadding
        // compares list neighbours, so the list must be sorted here.
        sortFcsFileSegments();
    }

    /**
     * Walks adjacent pairs of the sorted list. Example: text ending at 1000 and data starting at
     * 1010 give a distance of 9 and padding 1001..1009. A segment ending at 300 followed by one
     * starting at 290 gives 290 - 300 - 1 = -11 and an 11-byte overlap warning. Touching segments
     * (distance 0) add nothing.
     */
    public void calculatePadding() {
        ArrayList<FcsFileSegment> paddingSegments = new ArrayList<FcsFileSegment>();

        for (int i = 0; i < fcsFileSegments.size(); i++) {
            FcsFileSegment currentFcsFileSegment = fcsFileSegments.get(i);
            FcsFileSegment nextFcsFileSegment = null;

            // The last segment has no successor, so it only serves as the right neighbour of the
            // pair before it.
            if (i < fcsFileSegments.size() - 1) {

                nextFcsFileSegment = fcsFileSegments.get(i+1);
                int distanceBetweenSegments = FcsFileSegment.distanceBetweenSegments(currentFcsFileSegment, nextFcsFileSegment);

                // padding check
                if (distanceBetweenSegments > 0) {
                    FcsFileSegment paddingSegment = new FcsFileSegment(FcsFileSegment.PADDING_SEGMENT, currentFcsFileSegment.getDataSegmentNumber(), currentFcsFileSegment.getEnd() + 1, nextFcsFileSegment.getStart() - 1);
                    paddingSegments.add(paddingSegment);
                }

                // overlap check
                if (distanceBetweenSegments < 0) {
                    String description = overlappingSegmentsMessage(currentFcsFileSegment, nextFcsFileSegment);
                    FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_WARNING, OVERLAPPING_SEGMENTS, description);
                    fcsFileIntegrityValidatorResults.add(problem);
                }

            }
        }

        // Padding segments are collected first and added after the loop, then the list is re-sorted.
        fcsFileSegments.addAll(paddingSegments);
        sortFcsFileSegments();
    }

    /**
     * Each call appends to the same result list, so a second call repeats every finding. The
     * 'valid' record also cannot appear if the constructor already logged an overlap warning.
     */
    public ArrayList<FcsFileIntegrityValidatorResult> runValidations() {
        long fileLength = fcsFile.length();
        // Padding is excluded, so gaps between segments do not raise the required size.
        int minimumValidFileSize = minimumValidFileSize();

        verifyBitLengths();

        verifyExpectedEventsAreAllPresent();

        // File was truncated: ran out of file sooner than it should've
        if (fileLength < minimumValidFileSize) {
            long delta = minimumValidFileSize - fileLength;
            String description;
            int level;

            // Off by more than one byte means the file is truncated (error); off by exactly one
            // byte is only reported as a warning.
            if (delta > 1) {
                description = minimumValidFileLengthMessage(fileLength, minimumValidFileSize);
                level = FILE_INTEGRITY_ERROR;
            }
            else {
                description = offByOneFileLengthMessage(fileLength, minimumValidFileSize);
                level = FILE_INTEGRITY_WARNING;
            }
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), level, FILE_TRUNCATED, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }

        verifyRequiredKeywords();

        verifySpillStringVersionValidity();

        // If no check reported a problem, record that the file is valid.
        if (fcsFileIntegrityValidatorResults.size() == 0) {
            String description = "The file is valid.";
            FcsFileIntegrityValidatorResult validResult = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_VALID, FILE_IS_VALID, description);
            fcsFileIntegrityValidatorResults.add(validResult);
        }

        return fcsFileIntegrityValidatorResults;
    }

    /**
     * Checks the file-level keywords once and each per-channel pattern for channels 1 through the
     * channel count; a count of 0 checks no channel keywords. A keyword absent from the map
     * normally also fails the value check, so it yields both a missing-keyword warning and an
     * invalid-value error. Each list becomes at most one result, with its names joined by
     * ArrayList.toString, as in [A, B].
     */
    public void verifyRequiredKeywords() {
        String[] individualRequiredKeywords = fcsFile.getIndividualRequiredKeywords();
        String[] requiredChannelKeywordPatterns = fcsFile.getRequiredChannelKeywordPatterns();

        Properties fcsFileKeywords = fcsFile.getSettings();

        ArrayList<String> missingKeywords = new ArrayList<String>();
        ArrayList<String> keywordsWithInvalidValues = new ArrayList<String>();

        // Check for presence in fcsFileKeywords of the keywords in individualRequiredKeywords,
        // collecting missing elements.
        for (String keyword : individualRequiredKeywords) {
            if (!fcsFileKeywords.containsKey(keyword)) {
                missingKeywords.add(keyword);
            }
            String keywordValue = fcsFileKeywords.getProperty(keyword);

            // Does the keyword have a value or is the value a blank string?
            if (!keywordValueIsValid(keywordValue)) {
                keywordsWithInvalidValues.add(keyword);
            }
        }

        int fcsFileChannelCount = fcsFile.getChannelCount();

        // Expand requiredChannelKeywordPatterns for each channel and check for their values
        for (String channelKeywordPattern : requiredChannelKeywordPatterns) {
            // Channel numbering starts at 1 here, unlike the zero-based channelBits index in
            // verifyBitLengths.
            for (int i = 1; i <= fcsFileChannelCount; i++) {
                String channelKeyword = FcsFile.getKeywordForPattern(channelKeywordPattern, i);
                if (!fcsFileKeywords.containsKey(channelKeyword)) {
                    missingKeywords.add(channelKeyword);
                }
                String keywordValue = fcsFileKeywords.getProperty(channelKeyword);

                if (!keywordValueIsValid(keywordValue)) {
                    keywordsWithInvalidValues.add(channelKeyword);
                }
            }
        }

        if (!missingKeywords.isEmpty()) {
            String description = requiredTextSegmentKeywordsMessage(missingKeywords.toString());
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_WARNING, MISSING_REQUIRED_KEYWORDS, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }

        if (!keywordsWithInvalidValues.isEmpty()) {
            String description = invalidRequiredTextSegmentKeywordValuesMessage(keywordsWithInvalidValues.toString());
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_ERROR, INVALID_REQUIRED_KEYWORD_VALUES, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }
    }

    /**
     * Leaves the comparison of declared and available events to the file; a failure here is
     * reported as an error.
     */
    public void verifyExpectedEventsAreAllPresent() {
        if (fcsFile.isDataSegmentTruncated()) {
            String description = dataSegmentIsTruncatedMessage();
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_ERROR, TRUNCATED_DATA_SEGMENT, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }
    }

    /**
     * A failure is reported as a warning under the invalid-keyword-values problem code.
     */
    public void verifySpillStringVersionValidity() {
        if (!fcsFile.isValidSpillString()) {
            String description = invalidSpillStringMessage();
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_WARNING, INVALID_REQUIRED_KEYWORD_VALUES, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }
    }

    // If the FCS file is of floating point or double point type, all of its bit length values ($PnB)
    // must be equal to 32 for float point and 64 for double point. Binary integer files may not
    // exceed 32 bits.
    public void verifyBitLengths() {
        // At most one result is recorded, because the loop stops at the first channel whose bit
        // length breaks the rule for the file's data type. Example: a float file with bit lengths
        // 32 and 16 stops at the second channel. Float is tested before double and integer, and
        // ASCII data skips the integer limit.
        int numberOfChannels = fcsFile.getChannelCount();
        boolean hasProblem = false;
        String description = null;

        for (int i = 0; i < numberOfChannels; i++) {
            int bitsForThisChannel = fcsFile.channelBits[i];
            if (fcsFile.isFloat()) {
                if (bitsForThisChannel != 32) {
                    description = "FCS files of type using a data type of float ($DATATYPE = 'F') should have all bit lengths ($PnB) equal to 32 bits.";
                    hasProblem = true;
                    break;
                }
            }
            else if (fcsFile.isDouble()) {
                if (bitsForThisChannel != 64) {
                    description = "FCS files of type using a data type of double ($DATATYPE = 'D') should have all bit lengths ($PnB) equal to 64 bits.";
                    hasProblem = true;
                    break;
                }
            }
            else if (!fcsFile.isAscii() && fcsFile.isInteger()) {
                if (bitsForThisChannel > 32) {
                    description = "Dorvilin does not support FCS files of type integer ($DATATYPE = 'I') bit lengths ($PnB) greater than 32 bits.";
                    hasProblem = true;
                    break;
                }
            }
        }

        if (hasProblem) {
            FcsFileIntegrityValidatorResult problem = new FcsFileIntegrityValidatorResult(fcsFile.getExperimentId(), fcsFile.getId(), FILE_INTEGRITY_ERROR, INVALID_BIT_LENGTH, description);
            fcsFileIntegrityValidatorResults.add(problem);
        }
    }

    // Does the keyword have a value or is the value a blank string?
    public boolean keywordValueIsValid(String keywordValue) {
        // Only null and the zero-length string fail; a value made of spaces passes, since isEmpty
        // does not trim.
        if ((keywordValue != null) && (!keywordValue.isEmpty())) {
            return true;
        }
        return false;
    }

    // Minimum file size, without padding, see calculatePadding().
    public int minimumValidFileSize() {
        // Each segment's inclusive length is added, so bytes covered by two overlapping segments
        // are counted twice.
        int result = 0;
        for (FcsFileSegment fcsFileSegment : fcsFileSegments) {
            if (!fcsFileSegment.isPadding()) {
                result += fcsFileSegment.length();
            }
        }
        return result;
    }

    /**
     * Stricter than the length check in runValidations because padding counts too, so the file
     * must reach the end of the last segment. runValidations does not call it.
     */
    public boolean fileIntegrityIsValid() {
        long fileSizeFromFileSystem = fcsFile.length();
        long totalSegmentsLength = totalSegmentsLength();
        boolean result = true;

        if (fileSizeFromFileSystem < totalSegmentsLength) {
            result = false;
        }
        return result;
    }

    public String requiredTextSegmentKeywordsMessage(String missingKeywords) {
        StringBuilder message = new StringBuilder();
        message.append("This file is missing the following required keywords from its Text Segment: ");
        message.append(missingKeywords);
        return message.toString();
    }

    public String dataSegmentIsTruncatedMessage() {
        StringBuilder message = new StringBuilder();

        int expectedEvents = fcsFile.getEventCount();
        int availableEvents = fcsFile.getAvailableNumberOfEvents();
        // Positive when the file holds fewer events than declared; for example, 10000 expected and
        // 9500 available gives 500.
        int delta = expectedEvents - availableEvents;

        message.append("This file contains ");
        message.append(delta);
        message.append(" fewer events than what is specified in the header.  Number of events expected were ");
        message.append(expectedEvents);
        message.append(", but the file returned ");
        message.append(availableEvents);
        message.append(" events.");

        return message.toString();
    }

    public String invalidRequiredTextSegmentKeywordValuesMessage(String keywordsWithInvalidValues) {
        StringBuilder message = new StringBuilder();
        message.append("This file has missing or invalid values for the following required keywords from its Text Segment: ");
        message.append(keywordsWithInvalidValues);
        return message.toString();
    }

    public String minimumValidFileLengthMessage(long fcsFileLength, int fcsFileMinimumValidFileSize) {
        StringBuilder message = new StringBuilder();
        message.append("This file is truncated. Based on the HEADER segment the minimum possible length of the file is ");
        message.append(fcsFileMinimumValidFileSize);
        message.append(" bytes, but the actual file length is only ");
        message.append(fcsFileLength);
        message.append(" bytes.");
        return message.toString();
    }

    public String offByOneFileLengthMessage(long fcsFileLength, int fcsFileMinimumValidFileSize) {
        StringBuilder message = new StringBuilder();
        message.append("This file appears to have an off-by-one error. Based on the HEADER segment the minimum possible length of the file is ");
        message.append(fcsFileMinimumValidFileSize);
        message.append(" bytes, but the actual file length is only ");
        message.append(fcsFileLength);
        message.append(" bytes.  Despite not meeting exact FCS specifications, unless accompanied by other errors, this file is probably okay.");
        return message.toString();
    }

    /**
     * Expects the two segments in start order, since distanceBetweenSegments throws otherwise; the
     * negative distance is shown as a positive byte count.
     */
    public String overlappingSegmentsMessage(FcsFileSegment fcsFileSegment1, FcsFileSegment fcsFileSegment2) {
        StringBuilder message = new StringBuilder();

        message.append("This file contains overlapping segments. ");
        message.append("The ");
        message.append(fcsFileSegment1.humanName());
        message.append(" ends at byte ");
        message.append(fcsFileSegment1.getEnd());
        message.append(" and the ");
        message.append(fcsFileSegment2.humanName());
        message.append(" starts at byte ");
        message.append(fcsFileSegment2.getStart());
        message.append(". This is an overlap of ");
        message.append(Math.abs(FcsFileSegment.distanceBetweenSegments(fcsFileSegment1, fcsFileSegment2)));
        message.append(" bytes.");
        return message.toString();
    }

    public String invalidSpillStringMessage() {
        StringBuilder message = new StringBuilder();
        message.append("This file is FCS version 3.1 or greater, and does not specify the spill string using the FCS 3.1 keyword $SPILLOVER.  Using the SPILL keyword instead");
        return message.toString();
    }

    /**
     * Includes padding, so with no overlaps the sorted, gap-filled list runs unbroken from byte 0
     * and the sum equals the last segment's end plus one.
     */
    public int totalSegmentsLength() {
        int result = 0;
        for (FcsFileSegment fcsFileSegment : fcsFileSegments) {
            result += fcsFileSegment.length();
        }
        return result;
    }

    /**
     * Collections.sort is stable, so segments with equal starts keep their insertion order.
     */
    public void sortFcsFileSegments() {
        Collections.sort(fcsFileSegments, new FcsFileSegmentStartPositionComparator());
    }

    /**
     * Writes each segment's toString to standard output in the current list order.
     */
    public void printSegments() {
        for (FcsFileSegment fcsFileSegment : fcsFileSegments) {
            System.out.println(fcsFileSegment.toString());
        }
    }

}
