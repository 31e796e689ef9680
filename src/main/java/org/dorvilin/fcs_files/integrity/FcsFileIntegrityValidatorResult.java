/*
 * Holds one finding of the integrity validator: the experiment and file it concerns, a severity
 * level and a problem code taken from the validator's constants, and a readable description. Every
 * constructor is package-private, so instances are built only within this package, while the
 * getters and setters are public.
 */
package org.dorvilin.fcs_files.integrity;

public class FcsFileIntegrityValidatorResult {

    FcsFileIntegrityValidatorResult() {
    }

    /**
     * Leaves experimentId and fcsFileId at 0; the validator itself uses only the five-argument
     * form.
     */
    FcsFileIntegrityValidatorResult(int severity, int problemCode, String description) {
        this.severity = severity;
        this.problemCode = problemCode;
        this.description = description;
    }

    FcsFileIntegrityValidatorResult(int experimentId, int fcsFileId, int severity, int problemCode, String description) {
        this.experimentId = experimentId;
        this.fcsFileId = fcsFileId;
        this.severity = severity;
        this.problemCode = problemCode;
        this.description = description;
    }

    /**
     * Package-private, so classes in this package can read these fields directly as well as
     * through the accessors.
     */
    int experimentId;
    int fcsFileId;
    int problemCode;
    int severity;
    String description;

    public int getProblemCode() {
        return problemCode;
    }

    public void setProblemCode(int problemCode) {
        this.problemCode = problemCode;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getExperimentId() {
        return experimentId;
    }

    public void setExperimentId(int experimentId) {
        this.experimentId = experimentId;
    }

    public int getFcsFileId() {
        return fcsFileId;
    }

    public void setFcsFileId(int fcsFileId) {
        this.fcsFileId = fcsFileId;
    }

    @Override
    public String toString() {
        return "FcsFileIntegrityValidatorResult [experimentId=" + experimentId + ", fcsFileId=" + fcsFileId
               + ", problemCode=" + problemCode + ", severity=" + severity + ", description=" + description + "]";
    }

}
