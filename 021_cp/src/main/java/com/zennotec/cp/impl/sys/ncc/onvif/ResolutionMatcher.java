package com.zennotec.cp.impl.sys.ncc.onvif;

import java.util.ArrayList;
import java.util.Collections;

public class ResolutionMatcher {
    private static final String DUMP_PROP = "bje.cp.cam.printOn";
    private static boolean dumpOn = false;
    
    /**
     * Given the list of resolutions and prefered resolution return matching resolution
     * @param resolutions list of camera resolutions
     * @param preferedResolution
     * @return matching resolution or null if no matches
     */
    public static Resolution getMatchingResolution(ArrayList resolutions, Resolution preferedResolution) throws Exception {
        // Re-read on every call so the dump property can be toggled at runtime.
        dumpOn = Boolean.getBoolean(DUMP_PROP);
        // Sorts the caller's list in place by width, which getBestFitResolution relies on.
        Collections.sort(resolutions);
        if(isDumpOn()) dump("Searching resolution match.\r\n Prefered: " + preferedResolution + "\r\n Aspect ratio: " +  preferedResolution.getAspectRatio()+"\r\n Resolution list: " + resolutions);
        
        // first, search an exact match
        if(isDumpOn()) dump("Search exact match");
        boolean found = false;
        Resolution resolution = null;
        // If nothing matches, resolution holds the last element, so found decides the result, not
        // resolution.
        for(int i=0;i<resolutions.size();i++) {
            resolution = (Resolution) resolutions.get(i);
            if(resolution.equals(preferedResolution)) {
                found = true;
                break;
            }
        }
        if(found) {
            if(isDumpOn()) dump("Found exact match. Resolution: " + resolution);
            return resolution;
        } else {
            if(isDumpOn()) dump("Not found exact match");
        }
        
        // second, searching on the aspect ratio
        double preferedAspectRatio = preferedResolution.getAspectRatio();
        // search firstly on the aspect-ratio when the difference in the aspect-ratio <= 0.1
        ArrayList matchedRatioList = getMatchingResolutionByRatio(resolutions, preferedAspectRatio);
        if(isDumpOn()) dump("Search best fit by ratio: " + preferedAspectRatio+ " List: " + matchedRatioList);
        Resolution matchedByRatio = getBestFitResolution(matchedRatioList, preferedResolution);
        if(matchedByRatio != null) {
            if(isDumpOn()) dump("Found best fit by ratio. Resolution: " + matchedByRatio);
            return matchedByRatio;
        } else {
            if(isDumpOn()) dump("Not found best fit by ratio");
        }

        // third, try searching on the whole list
        if(isDumpOn()) dump("Search best fit by width: " + preferedAspectRatio+ " List: " + resolutions);
        // Falls back to the whole list, ignoring aspect ratio; only null when the list is empty.
        Resolution matchedByWidth = getBestFitResolution(resolutions, preferedResolution);
        if(matchedByWidth != null) {
            if(isDumpOn()) dump("Found best fit by width. Resolution: " + matchedByWidth);
            return matchedByWidth;
        } else {
            if(isDumpOn()) dump("Not found best fit by width");
        }
        
        // not found matching resolutions
        return null;
    }
    
    /**
     * Given the list of resolutions and prefered aspect ratio return resolutions matching the ratio
     * @param resolutions list of camera resolutions
     * @param preferedAspectRatio
     * @return list of resolutions matching aspect ratio, sorted in ascending order by width
     */
    public static ArrayList getMatchingResolutionByRatio(ArrayList resolutions, double preferedAspectRatio) throws Exception {
        ArrayList matchedRatioList = new ArrayList();
        // search first on the ratio when the difference in the ratio <= 0.1
        for(int i=0;i<resolutions.size();i++) {
            Resolution resolution = (Resolution)resolutions.get(i);
            if(Math.abs(resolution.getAspectRatio()-preferedAspectRatio)<=0.1) {
                matchedRatioList.add(resolution);
            }
        }
        Collections.sort(matchedRatioList);
        return matchedRatioList;
    }
    
    /**
     * Given the list of resolutions and prefered resolution return matching resolution
     * @param list camera resolutions sorted by width
     * @param preferedResolution
     * @return matching resolution or null if no matches
     */
    public static Resolution getBestFitResolution(ArrayList list, Resolution preferedResolution) {
        if(list.size() == 0) {
            return null;
        }
        if(list.size() == 1) {
            return (Resolution)list.get(0);
        }
        
        // search the smallest resolution at least as wide as the prefered one
        Resolution resolution = null;
        boolean found = false;
        // Because the list is sorted by width, the first hit is the narrowest one at least as wide
        // as preferred.
        for(int i=0;i<list.size();i++) {
            resolution = (Resolution)list.get(i);
            if(resolution.getWidth()>=preferedResolution.getWidth()) {
                found = true;
                break;
            }
        }
        if(found) {
            if(isDumpOn()) dump("Found upper match: " + resolution);
            return resolution;
        }
        
        // search narrower resolutions
        found = false;
        // from big to small
        for(int i=list.size()-1;i>0;i--) {
            resolution = (Resolution)list.get(i);
            if(resolution.getWidth()<=preferedResolution.getWidth()) {
                found = true;
                break;
            }
        }
        // When the first loop fails, every entry is narrower than preferred, so this returns the
        // widest entry for lists of two or more.
        if(found) {
            if(isDumpOn()) dump("Found lower match: " + resolution);
            return resolution;
        }
        
        // not found
        return null;
    }

    private static boolean isDumpOn() {
        return dumpOn;
    }

    private static void dump(String msg) {
        System.out.println("[ResolutionMatcher] " + msg);
    }
}
