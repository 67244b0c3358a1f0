package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class is responsible to extract the data elements received from the MUC-C.<br>
 * <pre>
 * Data frame : preamble:versionID:requestID:block:block:...
 * Data block : utcTime;element;element;...   (utcTime in seconds, decimal or hex with "0x")
 * Element    : obis,unit,scaler,type,value   (further fields are skipped)
 * </pre>
 */
public class SQIDataElementExtractor {
  private final MyLogger logger = MyLogger.getInstance();

  /**
   * Parses a SQI data frame and creates the class DataFrame.<br>
   * 
   * @param sqiDataFrame_String A string with the MUC-C data frame.<br>
   * @return created DataFrame
   */
  public DataFrame createDataFrame(String sqiDataFrame_String) {
    // Parse states. Cases 1 to 3 fall through, so the first loop pass reads preamble, version id
    // and request id together.
    final int firstBlock = 1;
    final int secondBlock = 2;
    final int thirdBlock = 3;
    int requestID = 0;
    int versionID = 0;
    Vector dataBlocks = new Vector();

    // StringTokenizer returns no empty tokens. With "::" there is no empty field; the following
    // fields each move up one position.
    StringTokenizer tokenizerDataFrame = new StringTokenizer(sqiDataFrame_String, ":"); //$NON-NLS-1$
    try {
      int treeLevel = firstBlock;
      while (tokenizerDataFrame.hasMoreTokens()) {

        switch (treeLevel) {
          case firstBlock: // preamble
            logger.fine("SQIDataElementExtractor", "preamble: " + tokenizerDataFrame.nextToken()); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            // no break;

          case secondBlock: // version id
            // A non-numeric id throws NumberFormatException and ends parsing. The frame then keeps
            // the ids and blocks read so far.
            versionID = new Integer(tokenizerDataFrame.nextToken()).intValue();
            logger.fine("SQIDataElementExtractor", "version id: " + versionID); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            // no break;

          case thirdBlock: // request id
            requestID = new Integer(tokenizerDataFrame.nextToken()).intValue();
            logger.fine("SQIDataElementExtractor", "request id: " + requestID); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;
        }

        // every further token is a data block
        if (treeLevel > 3) {
          dataBlocks.add(createSQIDataBlock(tokenizerDataFrame.nextToken()));
        }

      }
    } catch (java.util.NoSuchElementException e) {
      ErrorHandler.getInstance().reportError(
          "Problem with SQI data frame: NOSuchElementException: " + e.getMessage()); //$NON-NLS-1$
    } catch (NumberFormatException e) {
      ErrorHandler.getInstance().reportError(
          "Problem with SQI data frame: NumberFormatException: " + e.getMessage()); //$NON-NLS-1$
    }
    return new DataFrame(versionID, requestID, dataBlocks);
  }

  /**
   * Creates the class DataBlock and the value Date.<br>
   * 
   * @param sqiDataBlock_String with UTC time and DataElements.<br>
   * @return DataBlock with from given data.
   */
  private DataBlock createSQIDataBlock(String sqiDataBlock_String) throws java.util.NoSuchElementException {
    // Example: "0x3C;..." gives 60 seconds, so utcTime is 60000 ms after the epoch, logged as
    // 1970-01-01 00:01:00.0.
    final int firstBlock = 1;

    long utcTimeLong = 0;
    String utcTimeString = ""; //$NON-NLS-1$
    Date utcTime = null;
    Vector dataElements = new Vector();

    int treeLevel = firstBlock;
    StringTokenizer tokenizerDataBlock = new StringTokenizer(sqiDataBlock_String, ";"); //$NON-NLS-1$
    try {
      while (tokenizerDataBlock.hasMoreTokens()) {
        switch (treeLevel) {
          case firstBlock: // utc time
            utcTimeString = tokenizerDataBlock.nextToken();
            // The time stamp may be given in hex (with "0x" prefix) or in decimal
            if (utcTimeString.startsWith("0x")) { //$NON-NLS-1$
              utcTimeLong = Long.parseLong(utcTimeString.substring(2), 16);
            } else {
              utcTimeLong = Long.parseLong(utcTimeString);
            }

            // Date takes milliseconds, the frame gives seconds.
            utcTime = new Date(utcTimeLong * 1000L);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"); //$NON-NLS-1$
            df.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$

            logger.fine("SQIDataElementExtractor", "  utc-time: " + utcTimeString + " (" + df.format(utcTime) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Falls through so the first element is read in the same pass as the time. Later
            // passes only reach default.
            treeLevel++;
            // no break;

          default:
            if (treeLevel > firstBlock) {
              if (tokenizerDataBlock.hasMoreTokens()) {
                String nextToken = tokenizerDataBlock.nextToken();
                dataElements.add(createSQIDataElement(nextToken));
              } else {
                // A block with a time but no element is reported and still returned with an empty
                // element list.
                ErrorHandler.getInstance().reportError(
                    "Problem with SQI data frame: Missing data after element utc time."); //$NON-NLS-1$
              }
            }
            break;
        }
      }
    } catch (java.util.NoSuchElementException e) {
      e.printStackTrace();
      throw e;
    } catch (NumberFormatException e) {
      e.printStackTrace();
      throw e;
    }

    return new DataBlock(utcTime, dataElements);
  }

  /**
   * Create an DataElement with data given in the string.<br>
   * 
   * @param sqiDataElement_String comma separated element data
   * @return DataElement with from given data.
   */
  private DataElement createSQIDataElement(String sqiDataElement_String) throws java.util.NoSuchElementException {
    // Fields missing at the end stay empty strings. Fields after the fifth are read and dropped.
    String obis = ""; //$NON-NLS-1$
    String unit = ""; //$NON-NLS-1$
    String scaler = ""; //$NON-NLS-1$
    String type = ""; //$NON-NLS-1$
    String value = ""; //$NON-NLS-1$

    int treeLevel = 1;
    StringTokenizer tokenizerDataElement = new StringTokenizer(sqiDataElement_String, ","); //$NON-NLS-1$
    try {
      while (tokenizerDataElement.hasMoreTokens()) {
        switch (treeLevel) {
          case 1: // obis
            obis = tokenizerDataElement.nextToken();
            logger.fine("SQIDataElementExtractor", "    obis: " + obis); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;

          case 2: // unit
            unit = tokenizerDataElement.nextToken();
            logger.fine("SQIDataElementExtractor", "    unit: " + unit); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;

          case 3: // scaler
            scaler = tokenizerDataElement.nextToken();
            logger.fine("SQIDataElementExtractor", "    scaler: " + scaler); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;

          case 4: // type
            type = tokenizerDataElement.nextToken();
            logger.fine("SQIDataElementExtractor", "    type: " + type); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;

          case 5: // value
            value = tokenizerDataElement.nextToken();
            logger.fine("SQIDataElementExtractor", "    value: " + value); //$NON-NLS-1$ //$NON-NLS-2$
            treeLevel++;
            break;

          default:
            tokenizerDataElement.nextToken();
            break;
        }
      }
    } catch (java.util.NoSuchElementException e) {
      throw e;
    }

    return new DataElement(obis, unit, scaler, type, value);
  }
}
