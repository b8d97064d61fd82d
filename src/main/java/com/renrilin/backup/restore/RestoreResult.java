/*
 * Carries the outcome of restoring one file: an ok flag, the requested output path, an optional
 * actual output path and four problem flags. Each problem setter clears ok and returns the same
 * object, so calls chain; for example new RestoreResult("a").setProblemChecksumFailed() gives isOk
 * false with only the checksum flag true. Nothing sets ok back to true once it is cleared.
 */
package com.renrilin.backup.restore;

public class RestoreResult {
    private String actualOutputPath;
    private boolean problemChecksumFailed;
    private boolean problemUnableToReplaceOriginal;
    private boolean problemUnknown;
    private boolean skippingUnsupportedFile;
    /**
     * The initializer is overwritten by both constructors; the one-argument constructor passes
     * true.
     */
    private boolean ok = true;
    private final String outputPath;

    public RestoreResult(boolean ok, String outputPath) {
        super();
        this.ok = ok;
        this.outputPath = outputPath;
    }

    public RestoreResult(String outputPath) {
        this(true, outputPath);
    }

    public boolean isOk() {
        return ok;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getActualOutputPath() {
        return actualOutputPath;
    }

    /**
     * Leaves ok untouched, so a result can record a different actual path and still be ok.
     */
    public RestoreResult setActualOutputPath(String actualOutputPath) {
        this.actualOutputPath = actualOutputPath;
        return this;
    }

    public boolean isSkippingUnsupportedFile() {
        return skippingUnsupportedFile;
    }

    /**
     * Marks an unsupported file as skipped, which also counts as not ok, so RestoreQueue reports
     * it through notifyFileRestoreFailed.
     */
    public RestoreResult setSkippingUnsupportedFile() {
        ok = false;
        skippingUnsupportedFile = true;
        return this;
    }

    public boolean isProblemChecksumFailed() {
        return problemChecksumFailed;
    }

    public RestoreResult setProblemChecksumFailed() {
        ok = false;
        problemChecksumFailed = true;
        return this;
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return problemUnableToReplaceOriginal;
    }

    public RestoreResult setProblemUnableToReplaceOriginal() {
        ok = false;
        problemUnableToReplaceOriginal = true;
        return this;
    }

    public boolean isProblemUnknown() {
        return problemUnknown;
    }

    public RestoreResult setProblemUnknown() {
        ok = false;
        problemUnknown = true;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        
        b.append("RestoreResult[");
        b.append("ok = ").append(ok);
        b.append(", outputPath = ").append(outputPath);
        b.append(", actualOutputPath = ").append(actualOutputPath);
        b.append(", skippingUnsupportedFile = ").append(skippingUnsupportedFile);
        b.append(", problemChecksumFailed = ").append(problemChecksumFailed);
        b.append(", problemUnableToReplaceOriginal = ").append(problemUnableToReplaceOriginal);
        b.append(", problemUnknown = ").append(problemUnknown);
        b.append("]");
        
        return b.toString();

    }

}
