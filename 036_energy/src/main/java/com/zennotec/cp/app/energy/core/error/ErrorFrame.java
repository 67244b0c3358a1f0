package com.zennotec.cp.app.energy.core.error;

/**
 * A class representing an error frame for energy communication
 *
 */
public class ErrorFrame {

    private String obisErrorNumber;
    private String obisErrorText;
    private String internalErrorNumber;
    private String internalErrorText;
    /**
     * Creates new error frame out of specific data
     * @param versionID
     * @param requestID
     * @param obisErrorNumber
     * @param obisErrorText
     * @param internalErrorNumber
     * @param internalErrorText
     */
    public ErrorFrame(
        int versionID,
        int requestID,
        String obisErrorNumber,
        String obisErrorText,
        String internalErrorNumber,
        String internalErrorText) {

        
        // The version and request IDs are accepted but not stored, so no getter can return them;
        // only the four text fields are kept, unchanged and possibly empty.
        this.obisErrorNumber = obisErrorNumber;
        this.obisErrorText = obisErrorText;
        this.internalErrorNumber = internalErrorNumber;
        this.internalErrorText = internalErrorText;
    }
    
    public String getObisErrorNumber() {
        return obisErrorNumber;
    }
    public String getObisErrorText() {
        return obisErrorText;
    }
    public String getInternalErrorNumber() {
        return internalErrorNumber;
    }
    public String getInternalErrorText() {
        return internalErrorText;
    }
}
