/*
 * Empty type that DataLoggerAppService stores as its GUI handler.
 */
package com.zennotec.cp.app.datalogger;

public interface DataLoggerGUI
{
}
