package com.zennotec.cp.app.energy.core.error;

import com.zennotec.cp.app.energy.core.util.MyLogger;
import com.zennotec.cp.sys.energy.EnergyService;

/**
 * This class is responsible for the handling of errors, e.g.
 * there shall be a central method for the visualization of
 * a error.
 *
 */
public class ErrorHandler {

    
    /** Code of the warning, that no tariff history exists */
    public static int WARNING_NO_TARIFFHISTORY = 1;
    
    /** Code of the error that the tariff history is corrupt */
    public static int ERROR_TARIFFHISTORY_CORRUPT = 4;
    
    /** Reference to EnergyService for accessing of its methods */
    private EnergyService energyService;
    private MyLogger logger = MyLogger.getInstance();
    
    /** Single possible instance */
    private static ErrorHandler myInstance = null;
    
    /**
     * Creates new helper
     */
    public ErrorHandler(EnergyService service) {
        this.energyService = service;
        // Each construction replaces the shared instance, so getInstance returns the most recently
        // created handler, or null before the first one and after dispose.
        ErrorHandler.myInstance = this;
    }
    
    /**
     * Returns the already registered instance
     * @return Already created instance
     */
    public static synchronized ErrorHandler getInstance() {
        return ErrorHandler.myInstance;
    }
    
    /**
     * Disposes the instance
     */
    public void dispose() {
        this.energyService = null;
        // After dispose, getInstance returns null, and callers such as the SQI extractors would
        // then fail with a NullPointerException when reporting an error.
        ErrorHandler.myInstance = null;
    }
    
    /**
     * Shows an error message dialog
     * @param errorCode Code of the error
     */
    public void showErrorMessageDialog (int errorCode) {
        
        // This delegates without a null check, so a handler built with a null service fails here;
        // the testbench builds one that way and may only call reportError.
        energyService.showErrorMessageDialog(errorCode);
    }
    
    /**
     * Shows an warning message dialog
     * @param warningCode Code of the error
     */
    public void showWarningDialog (int warningCode) {
        
        energyService.showWarningMessageDialog(warningCode);
    }

    /**
     * Shows an info message dialog
     * @param errorCode Code of the message
     */
    public void showInfoMessageDialog (int errorCode) {
        
        energyService.showInfoMessageDialog(errorCode);
    }
    
    /**
     * Reports an internal error
     * @param errorMessage
     */
    public void reportError(String errorMessage) {
        // This only logs and never touches the service, so it still works when the handler was
        // built with a null service.
        this.logger.severe("ErrorHandler", errorMessage);
    }
    
    /**
     * Reports an internal warning; currently ignored
     * @param warningMessage
     */
    public void reportWarning(String warningMessage) {
    }
}
