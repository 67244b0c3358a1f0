/*
 * Checked exception that both DPCommunicator sendRequest methods declare to their callers.
 */
package com.zennotec.cp.sys.dpe;

public class DPCommunicatorException extends Exception
{
    public DPCommunicatorException()
    {
        super();
    }

    public DPCommunicatorException(String strMsg)
    {
        super(strMsg);
    }
}
