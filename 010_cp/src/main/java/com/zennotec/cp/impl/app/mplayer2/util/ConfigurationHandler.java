/*
 * Loads the media player's favourites, web radio and web TV station lists, reconnect interval and
 * list-enable flags from the application's configuration tree into static fields, and writes
 * edited station URLs back. configurationInitted must run before the getters return anything other
 * than null or false. The configuration uses numbered child nodes (FAVORITE1..10,
 * RADIO_STATION1..10, TV_STATION1..10), and absent slots are skipped, so array positions are
 * compacted. The getReal*Index methods turn a 0-based slot number into such a position by counting
 * present nodes with the same test readConfig uses.
 */
package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.app.mplayer2.data.Favourite;
import com.zennotec.cp.impl.app.mplayer2.data.Station;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConfigurationHandler {

    /**
     * Passed to the localizer with each station's name key when readConfig builds station names.
     */
    public static final String PROPERTY_DEFAULT_KEY_TEXT
        = "Default";

    /**
     * Favourites whose node exists and has a $FAVORITE_PATH, in slot order. readConfig sets it,
     * clear resets it to null, and CustomFilesHandler reads it through getFavourites.
     */
    private static Favourite[] favourites;

    private static Station[] radioStations;

    private static Station[] tvStations;

    private static int reconnectInterval;

    private static boolean isFavouritesListEnabled;

    private static boolean isRadiosListEnabled;

    private static boolean isTVsListEnabled;

    public static final Favourite[] getFavourites() {
        return favourites;
    }

    public static final Station[] getRadioStations() {
        return radioStations;
    }

    public static final Station[] getTVStations() {
        return tvStations;
    }

    public static final int getReconnectInterval() {
        return reconnectInterval;
    }

    public static final boolean isFavouritesListEnabled() {
        return isFavouritesListEnabled;
    }

    public static final boolean isRadiosListEnabled() {
        return isRadiosListEnabled;
    }

    public static final boolean isTVsListEnabled() {
        return isTVsListEnabled;
    }

    /**
     * For each key RADIO_STATION1..10 and TV_STATION1..10 found in changedProperties, the mapped
     * value becomes that node's URL property. Keys for slots with no node are ignored, as are all
     * other keys. The whole root is then handed back through setConfig. The cached Station arrays
     * are not rebuilt here; they show the new URLs only after readConfig runs again.
     */
    public static final void updateConfig(ApplicationService service, Map changedProperties) {
        // The service must also be a DefaultCPConfigurable, or this cast throws
        // ClassCastException.
        ConfigNode root = ((DefaultCPConfigurable)service).getConfig();
        ConfigNode tempNode = null;
        String tempKey = null;
        for (int i = 1; i <= 10; ++i) {
            tempKey = new StringBuffer().append("RADIO_STATION")
                .append(i).toString();
            if (changedProperties.containsKey(tempKey)) {
                tempNode = root.getChild(tempKey);
                if (tempNode != null) {
                    tempNode.setProperty("URL",
                                         changedProperties.get(tempKey));
                }
            }
        }
        for (int i = 1; i <= 10; ++i) {
            tempKey = new StringBuffer().append("TV_STATION")
                .append(i).toString();
            if (changedProperties.containsKey(tempKey)) {
                tempNode = root.getChild(tempKey);
                if (tempNode != null) {
                    tempNode.setProperty("URL",
                                         changedProperties.get(tempKey));
                }
            }
        }
        service.setConfig(root);
    }

    public static final void configurationInitted(ApplicationService service) {
        readConfig(service);
    }

    /**
     * Only the three arrays are reset. Their getters return null until configurationInitted runs
     * again, while the interval and the three flags keep their last values.
     */
    public static final void clear() {
        favourites = null;
        radioStations = null;
        tvStations = null;
    }

    /**
     * Rebuilds every cached field from the current configuration. Each list is collected in a
     * LinkedList and copied into an array of exactly its size, so a missing slot leaves no gap.
     * For example, with only RADIO_STATION1 and RADIO_STATION3 present, radioStations has two
     * entries, and the second comes from slot 3.
     */
    private static final void readConfig(ApplicationService service) {
        ConfigNode root = ((DefaultCPConfigurable)service).getConfig();
        {
            List favouritesList = new LinkedList();
            ConfigNode child;
            // A favourite needs both its FAVORITE1..10 node and a non-null $FAVORITE_PATH share;
            // the filename may be null. getRealFavouriteIndex applies the same test, so its
            // positions line up with this array.
            for (int i = 0; i < 10; ++i) {
                child = root.getChild(new StringBuffer().append("FAVORITE")
                                      .append(i + 1).toString());
                if (child != null) {
                    String filename = (String)child.getProperty("FAVORITE");
                    String share = (String)child.getProperty("$FAVORITE_PATH");
                    if (share != null) {
                        favouritesList.add(new Favourite(filename, share));
                    }
                }
            }
            Favourite[] favouritesArray = new Favourite[favouritesList.size()];
            favourites = (Favourite[])favouritesList.toArray(favouritesArray);
        }
        reconnectInterval = ((DefaultCPConfigurable)service).getInt("RECONNECT_INTVL",
                                                                    0,
                                                                    1800,
                                                                    30);

        isFavouritesListEnabled = ((DefaultCPConfigurable)service).getBoolean("FAV_LIST_ENABLE",
                                                                              true);

        isRadiosListEnabled = ((DefaultCPConfigurable)service).getBoolean("RADIO_LIST_ENABLE",
                                                                          true);

        isTVsListEnabled = ((DefaultCPConfigurable)service).getBoolean("TV_LIST_ENABLE",
                                                                       true);

        ConfigNode tempNode = null;
        String tempKey = null;
        String tempValue = null;
        {
            List radioStationsList = new LinkedList();
            for (int i = 1; i <= 10; ++i) {
                tempNode = root.getChild(new StringBuffer().append("RADIO_STATION")
                                         .append(i).toString());
                if (tempNode != null) {
                    // For slot 3 the placeholder "<Channel3>" is passed as the localizer's last
                    // argument, with the key "RADIO_STATION3.RNAME", the default key text and the
                    // slot number. The localizer's result becomes the station name.
                    tempValue = new StringBuffer().append("<Channel").append(i)
                        .append(">").toString();
                    tempKey = new StringBuffer().append("RADIO_STATION")
                        .append(i).append(".").append("RNAME").toString();
                    tempValue = service.getLocalizer().getLocalizedConfigProperty(tempKey,
                                                                                  PROPERTY_DEFAULT_KEY_TEXT,
                                                                                  new Object[] {
                                                                                      new Integer(i)},
                                                                                  tempValue);
                    // tempKey is reused here to hold the node's URL, which is null if the node has
                    // no URL property.
                    tempKey = (String)tempNode.getProperty("URL");
                    // The config name is the node name, for example "RADIO_STATION3", the same key
                    // form updateConfig looks for in changedProperties.
                    radioStationsList.add(new Station(new StringBuffer().append("RADIO_STATION")
                                                      .append(i).toString(), tempValue, tempKey));
                }
            }
            Station[] radioStationsArray = new Station[radioStationsList.size()];
            radioStations = (Station[])radioStationsList.toArray(radioStationsArray);
        }
        {
            List tvStationsList = new LinkedList();
            // Same steps as the radio loop, using TV_STATION nodes and the TNAME name key.
            for (int i = 1; i <= 10; ++i) {
                tempNode = root.getChild(new StringBuffer().append("TV_STATION")
                                         .append(i).toString());
                if (tempNode != null) {
                    tempValue = new StringBuffer().append("<Channel").append(i)
                        .append(">").toString();
                    tempKey = new StringBuffer().append("TV_STATION")
                        .append(i).append(".").append("TNAME").toString();
                    tempValue = service.getLocalizer().getLocalizedConfigProperty(tempKey,
                                                                                  PROPERTY_DEFAULT_KEY_TEXT,
                                                                                  new Object[] {
                                                                                      new Integer(i)},
                                                                                  tempValue);
                    tempKey = (String)tempNode.getProperty("URL");
                    tvStationsList.add(new Station(new StringBuffer().append("TV_STATION")
                                                   .append(i).toString(), tempValue, tempKey));
                }
            }
            Station[] tvStationsArray = new Station[tvStationsList.size()];
            tvStations = (Station[])tvStationsList.toArray(tvStationsArray);
        }
    }

    /**
     * Maps a 0-based favourite slot to its position in getFavourites(). A slot is counted only if
     * it also has a $FAVORITE_PATH, as in readConfig.
     */
    public static final int getRealFavouriteIndex(ApplicationService service, int index) {
        return getRealIndex(service, index,
                            "FAVORITE",
                            "$FAVORITE_PATH");
    }

    public static final int getRealRadioIndex(ApplicationService service, int index) {
        return getRealIndex(service, index, "RADIO_STATION", null);
    }

    public static final int getRealTVIndex(ApplicationService service, int index) {
        return getRealIndex(service, index, "TV_STATION", null);
    }

    /**
     * Counts the existing nodes proeprty1 through proeprty(virtualIndex+1), skipping any node
     * without altPropery when one is given, and returns that count minus one. Example: FAVORITE1
     * and FAVORITE3 exist but FAVORITE2 does not. virtualIndex 2 checks slots 1..3, counts two and
     * returns 1, which is slot 3's position in the compacted array. If the requested slot is
     * itself absent, the result is the position of the last present slot before it, or -1 when
     * none is present.
     */
    private static final int getRealIndex(ApplicationService service,
                                          int virtualIndex,
                                          String proeprty, String altPropery) {
        ConfigNode root = ((DefaultCPConfigurable)service).getConfig();
        int realIndex = -1;
        for (int i = 0; i < virtualIndex + 1; ++i) {
            ConfigNode child = root.getChild(new StringBuffer().append(proeprty)
                                             .append(i + 1).toString());
            if (child != null) {
                if (altPropery != null) {
                    String property = (String)child.getProperty(altPropery);
                    if (property == null) {
                        continue;
                    }
                }
                ++realIndex;
            }
        }
        return realIndex;
    }
}
