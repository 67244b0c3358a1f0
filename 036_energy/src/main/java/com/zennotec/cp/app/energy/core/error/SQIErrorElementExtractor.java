/*
 * Splits a colon-separated SQI error telegram into its fields and wraps them in an ErrorFrame.
 * createErrorFrame walks a StringTokenizer through one switch whose cases have no break, so the
 * first pass falls through from preamble to internal error text, reading each token in order, and
 * the loop ends with count at 8. A short telegram stops at the first missing token:
 * NoSuchElementException is caught and reported through the registered ErrorHandler, and every
 * field not yet read keeps its default.
 */
package com.zennotec.cp.app.energy.core.error;

import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A factory, which is responsible for the generation of error frames out of
 * an error response of an SQI-based meter.
 *
 */
public class SQIErrorElementExtractor {

    private final MyLogger logger = MyLogger.getInstance();
    
    
    /**
     * Creates an error frame out of a single SQI error telegram
     * @param sqiDataFrame_String data frame string from response
     * @return Error frame from response
     */
    public ErrorFrame createErrorFrame(String sqiDataFrame_String) {

        // Defaults returned for fields the telegram does not reach: 0 for the two IDs and empty
        // strings for the four texts.
        int versionID = 0;
        int requestID = 0;
        String obisErrorNumber = "";
        String obisErrorText = "";
        String internalErrorNumber = "";
        String internalErrorText = "";

        String currentString = "";

        // StringTokenizer skips empty tokens, so "P::5:..." yields "P" then "5", and 5 lands in
        // versionID, shifting every later field by one place.
        StringTokenizer tokenizer = new StringTokenizer(sqiDataFrame_String, ":");

        try {
            int count = 1;
            
            // tokens beyond the seventh are ignored
            while (count <= 7 && tokenizer.hasMoreTokens()) {
    
                switch (count) {
    
                case 1: // preamble
                    this.logger.fine("SQIErrorElementExtractor", "preamble: " + tokenizer.nextToken());
                    
                    count++;
    
                case 2: // version ID
                    currentString = tokenizer.nextToken();
                    try {
                        // A non-numeric token maps to -1, which keeps it apart from the 0 of an
                        // absent field; "P:x" gives versionID -1, while "P" alone leaves it at 0.
                        versionID = new Integer(currentString).intValue();
                    } catch (NumberFormatException e) {
                        versionID = -1;
                    }
                    this.logger.fine("SQIErrorElementExtractor", "version id: " + versionID);
                    
                    count++;
    
                case 3: // request ID
                    currentString = tokenizer.nextToken();
                    try {
                        requestID = new Integer(currentString).intValue();
                    } catch (NumberFormatException e) {
                        requestID = -1;
                    }
                    this.logger.fine("SQIErrorElementExtractor", "request id: " + requestID);
                    
                    count++;
    
                case 4: // obis error number
                    obisErrorNumber = tokenizer.nextToken();
                    this.logger.fine("SQIErrorElementExtractor", "obis error number: " + obisErrorNumber);  
                    
                    count++;
    
                case 5: // obis error text
                    obisErrorText = tokenizer.nextToken();
                    this.logger.fine("SQIErrorElementExtractor", "obis error text: " + obisErrorText);
                    
                    count++;
    
                case 6: // internal error number
                    internalErrorNumber = tokenizer.nextToken();
                    this.logger.fine("SQIErrorElementExtractor", "internal error number: " + internalErrorNumber);
                    
                    count++;
    
                case 7: // internal error text
                    internalErrorText = tokenizer.nextToken();
                    this.logger.fine("SQIErrorElementExtractor", "internal error text: " + internalErrorText);
                    
                    count++;
                }
            }
        } catch (NoSuchElementException e) {
            
            // Relies on an ErrorHandler having been constructed, since getInstance only returns
            // the instance its constructor registered. Example: "ERR:2" sets versionID to 2, then
            // reading the request ID throws here, leaving requestID 0 and all four strings empty.
            ErrorHandler.getInstance().reportError("Problem with SQI error frame: " + e.getMessage());
        }
        
        return new ErrorFrame(
            versionID,
            requestID,
            obisErrorNumber,
            obisErrorText,
            internalErrorNumber,
            internalErrorText);
    }
}
