package com.zennotec.cp.app.energy.core.error;

import com.zennotec.cp.app.energy.core.comm.InbandErrorFrame;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Factory for creating an error frame out of an inband error.
 *
 */
public class SQIInbandErrorElementExtractor {

    private final MyLogger logger = MyLogger.getInstance();
    
    
    /**
     * Creates a new error frame out of an inband error.
     * @param sqiDataFrame_String String of inband error.
     * @return Inband error.
     */
    public InbandErrorFrame createErrorFrame(String sqiDataFrame_String) {

        String internalErrorNumber = "";
        String internalErrorText = "";

        // Consecutive colons are merged by the tokenizer, so an empty error number makes the text
        // appear in the number field.
        StringTokenizer tokenizer = new StringTokenizer(sqiDataFrame_String, ":");

        try {
            int count = 1;
            
            // tokens beyond the third are ignored
            while (count <= 3 && tokenizer.hasMoreTokens()) {
    
                // This relies on fall-through like the full SQI extractor: a single pass reads the
                // preamble, number and text. A short frame keeps "" for any field that was not
                // reached.
                switch (count) {
    
                case 1: // preamble
                    this.logger.fine("SQIInbandErrorElementExtractor", "preamble: " + tokenizer.nextToken());
                    
                    count++;

                case 2: // internal error number
                    internalErrorNumber = tokenizer.nextToken();
                    this.logger.fine("SQIInbandErrorElementExtractor", "internal error number: " + internalErrorNumber);
                    
                    count++;
    
                case 3: // internal error text
                    internalErrorText = tokenizer.nextToken();
                    this.logger.fine("SQIInbandErrorElementExtractor", "internal error text: " + internalErrorText);
                    
                    count++;
                }
            }
        } catch (NoSuchElementException e) {
            
            // This requires an ErrorHandler to be registered; otherwise getInstance is null and
            // this line throws instead of logging.
            ErrorHandler.getInstance().reportError("Problem with SQI inband error frame: " + e.getMessage());
        }
        
        return new InbandErrorFrame(
            internalErrorNumber,
            internalErrorText);
    }
}
