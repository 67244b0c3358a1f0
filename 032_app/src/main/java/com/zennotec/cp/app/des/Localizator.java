/*
 * Turns localization keys into display text through the current KApplication, which
 * updateApplication sets. Until an application is set, both lookups return the key itself. A fixed
 * set of keys has built-in English text, and so do four templated keys when the argument count
 * matches. For those keys the built-in text is used whenever the application yields null. Every
 * other key goes straight to the application's ordinary lookup.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.KApplication;

public class Localizator {

    private KApplication application;

    /**
     * Replaces the application used by all later lookups; passing null makes lookups return the
     * raw key again.
     */
    void updateApplication(KApplication application) {
        this.application = application;
    }

    public String getLocalizationText(String propertyName) {
        if (application == null) {
            return propertyName;
        }

        // A non-null default marks a key with built-in English text, so the lookup below that can
        // return null is used and the default fills the gap.
        String missingValue = getMissingValue(propertyName);
        if (missingValue == null) {
            return application.getLocalizedProperty(propertyName);
        } else {
            String res = application.getLocalizedProperty(propertyName, (String) null);
            if (res == null) {
                res = missingValue;
            }
            return res;
        }
    }
    
    public String getLocalizationText(String propertyName, String[] arguments) {
        if (application == null) {
            return propertyName;
        }

        // Defaults here depend on the argument count, so a known key with the wrong number of
        // arguments gets no fallback and goes to getLocalizedProperty.
        String missingValue = getMissingValue(propertyName, arguments);
        if (missingValue == null) {
            return application.getLocalizedProperty(propertyName, arguments);
        } else {
            String res = application.checkLocalizedProperty(propertyName, arguments);
            if (res == null) {
                res = missingValue;
            }
            return res;
        }
    }

    /**
     * Returns the built-in English text for a known single-value key, or null for any other key,
     * including keys that differ only in letter case.
     */
    private static String getMissingValue(String propertyName) {
        if (propertyName.equals("Button.Back"))
            return "Back";
        if (propertyName.equals("Button.DeleteEntry"))
            return "Delete Entry";
        if (propertyName.equals("Button.Details"))
            return "Details";
        if (propertyName.equals("Button.GetVideo"))
            return "Get Video";
        if (propertyName.equals("Button.GuardUnit"))
            return "Guard Unit";
        if (propertyName.equals("Button.NextEntry"))
            return "Next Entry";
        if (propertyName.equals("Button.PreviousEntry"))
            return "Previous Entry";
        if (propertyName.equals("Button.SOS"))
            return "SOS";
        
        if (propertyName.equals("HistoryEventList.DateTime"))
            return "Date-Time";
        if (propertyName.equals("HistoryEventList.Direction"))
            return "Direction: Station";
        if (propertyName.equals("HistoryEventList.LastActivity"))
            return "Last Activity";
        
        if (propertyName.equals("Label.ChangeSnapshot"))
            return "Change Snapshot";
        if (propertyName.equals("Label.Connect"))
            return "Connect";
        if (propertyName.equals("Label.Dismiss"))
            return "Dismiss";
        if (propertyName.equals("Label.In.Long"))
            return "Incoming Call";
        if (propertyName.equals("Label.In.Short"))
            return "IN";
        if (propertyName.equals("Label.None"))
            return "None";
        if (propertyName.equals("Label.NoSnapshots"))
            return "No snapshots available!";
        if (propertyName.equals("Label.OpenDoor"))
            return "Open Door";
        if (propertyName.equals("Label.Out.Long"))
            return "Outgoing Call";
        if (propertyName.equals("Label.Out.Short"))
            return "OUT";
        if (propertyName.equals("Label.SwitchLight"))
            return "Switch Light";
                
        if (propertyName.equals("StationList.TITLE"))
            return "Station list:";
        
        if (propertyName.equals("TITLE.History"))
            return "History";
        
        return null;
    }
    
    /**
     * Builds built-in text from the arguments for four keys. For example, Label.CameraLabel with
     * {"Door", "Cam 1"} gives "Door > Cam 1", and Label.CurrentSnapshot with {"Door", "2", "5"}
     * gives "Door > Snapshot2/5". A matching key with a different array length falls through and
     * returns null.
     */
    private static String getMissingValue(String propertyName, String[] arguments) {
        if (propertyName.equals("Label.CameraLabel") && arguments.length == 2) {
            return new StringBuffer().append(arguments[0]).append(" > ").append(arguments[1]).toString();            
        }
        if (propertyName.equals("Label.CurrentSnapshot") && arguments.length == 3) {
            return new StringBuffer().append(arguments[0]).append(" > Snapshot")
                    .append(arguments[1]).append("/")
                    .append(arguments[2]).toString();            
        }
        if (propertyName.equals("Label.DirectionStation") && arguments.length == 2) {
            return new StringBuffer().append(arguments[0]).append("0: ")
                    .append(arguments[1]).toString();            
        }
        if (propertyName.equals("Label.SnapshotInfo") && arguments.length == 2) {
            return new StringBuffer().append(arguments[0]).append("\nLast Activity: ")
                    .append(arguments[1]).toString();            
        }
        
        return null;
    }
    
}
