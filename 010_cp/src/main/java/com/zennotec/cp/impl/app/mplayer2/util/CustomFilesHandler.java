/*
 * Turns the lists cached by ConfigurationHandler into file-browser items. Favourites become mount
 * files under one holder, and radio and TV stations become WebSource entries under their own
 * holders. Each holder is built on first request and kept in a static field until clear drops it,
 * so configuration changes appear only after clear. ConfigurationHandler must be loaded first,
 * because the builders read its arrays directly. A favourite's mount details come from its share:
 * USB and SD map to fixed local mounts, and any other share is looked up as a network share in the
 * CP-FILE application's configuration.
 */
package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FSMountInfo;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.IconDescriptor;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.impl.app.mplayer2.Activator;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;
import com.zennotec.cp.impl.app.mplayer2.data.Favourite;
import com.zennotec.cp.impl.app.mplayer2.data.Station;
import com.zennotec.cp.impl.app.mplayer2.data.WebSource;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.io.File;

public class CustomFilesHandler {

    public static final String USB_NAME = "STORAGE_USB";

    public static final String SD_NAME = "STORAGE_SD";

    public static final String SHARE_NAME = "NET_SHARE_NAME";

    public static final String SHARE_PATH = "NET_SHARE_PATH";

    private static final String WEB_RADIO_HOLDER = "Label.WebRadios";

    private static final String WEB_TV_HOLDER = "Label.WebTVs";

    private static final String FAVOURITES_HOLDER = "Label.Favourites";

    /**
     * Cached holders; each getter builds its holder lazily, and clear resets them to null.
     */
    private static CustomFile favouritesHolder;

    private static CustomFile radioStationsHolder;

    private static CustomFile tvStationsHolder;

    public static void clear() {
        favouritesHolder = null;
        radioStationsHolder = null;
        tvStationsHolder = null;
    }

    /**
     * Builds the favourites holder with all directory favourites first and all playlists after
     * them, each group in configuration order. The number captured for a fallback name counts
     * within its own group. So favourites [dir A, playlist P, dir B] become [A, B, P], with
     * fallback names "Favourite 1", "Favourite 2" and "Favourite 1".
     */
    public static CustomFile getFavourites(final ApplicationService service) {
        if (favouritesHolder == null) {
            Favourite[] favourites = ConfigurationHandler.getFavourites();
            CustomFile[] favouriteUrls = new CustomFile[favourites.length];
            int totalDirs = 0;
            int totalPlaylists = 0;
            FileHelper helper = Activator.getFileHelper();
            for (int i = 0; i < favouriteUrls.length; ++i) {
                final Favourite favourite = favourites[i];
                // Copied into a local that is never reassigned, so the anonymous class can capture
                // the directory count as it stands for this favourite.
                int totalDirsCount = totalDirs;
                if (favourite != null) {
                    if (!isPlaylist(favourite)) {
                        // directory
                        favouriteUrls[totalDirs] = helper.createMountFile(getMountInfo(favourite),
                                                                          new LocalizedNameCallable() {
                            // The name is worked out on every getName call, so it reflects the
                            // localizer and CP-FILE configuration at that moment.
                            public String getName() {
                                return getFavouriteName(favourite, totalDirsCount + 1);
                            }
                        },
                                                                          favourite.filename);
                        ++totalDirs;
                    }
                }
            }
            for (int i = 0; i < favouriteUrls.length; ++i) {
                final Favourite favourite = favourites[i];
                int totalPlaylistsCount = totalPlaylists;
                // As in the first loop, a null favourite is skipped before it reaches
                // isPlaylist.
                if (favourite != null && isPlaylist(favourite)) {
                    // Playlists go after the directories, at index totalDirs plus the number of
                    // playlists placed so far.
                    favouriteUrls[totalDirs + totalPlaylists] = helper.createMountFile(getMountInfo(favourite),
                                                                                       new LocalizedNameCallable() {
                        public String getName() {
                            return getFavouriteName(favourite, totalPlaylistsCount + 1);
                        }
                    },
                                                                                       favourite.filename);
                    ++totalPlaylists;
                }
            }
            favouritesHolder = helper.createFilesHolder(new LocalizedNameCallable() {
                public String getName() {
                    return service.getLocalizer().getLocalizedProperty(FAVOURITES_HOLDER);
                }
            }, favouriteUrls);
        }
        return favouritesHolder;
    }

    /**
     * Looks up the favourite at index in ConfigurationHandler's array, which is in configuration
     * order, not the holder's directories-first order. It returns the built file whose MountFile
     * mount name equals the favourite's share and whose relative path equals its filename. Returns
     * null when no file matches, and throws IllegalStateException for an index outside the array.
     */
    public static CustomFile getFavourite(CustomFile[] favouriteFiles, int index) {
        Favourite[] favourites = ConfigurationHandler.getFavourites();
        if (index >= 0 && index < favourites.length) {
            Favourite favourite = favourites[index];
            for (int i = 0; i < favouriteFiles.length; ++i) {
                if (favouriteFiles[i] instanceof MountFile) {
                    String mountName = ((MountFile)favouriteFiles[i]).getMountName();
                    String relativeFilepath = ((MountFile)favouriteFiles[i]).getRelativePath();
                    if (areStringsEqual(mountName, favourite.share)
                        && areStringsEqual(relativeFilepath, favourite.filename)) {
                        return favouriteFiles[i];
                    }
                }
            }
            return null;
        }
        throw new IllegalStateException("No such favourite index");
    }

    /**
     * Null-safe equality: two nulls are equal, while a null and a non-null string are not.
     */
    private static boolean areStringsEqual(String first, String second) {
        return (first == second) || (first == null && second == null) ||
            ((first != null && second != null) && (first.equals(second)));
    }

    /**
     * Joins the localized share name and the filename with the platform separator. A USB favourite
     * "music/list.m3u" becomes the localized USB name, a separator, then "music/list.m3u". When no
     * share name resolves, it falls back to "Favourite " followed by the index passed in.
     */
    private static String getFavouriteName(Favourite favourite, int index) {
        String shareName = getShareLocalizedName(favourite.share);
        if (shareName != null) {
            return new StringBuffer().append(shareName).append(File.separatorChar).append(favourite.filename)
                .toString();
        } else {
            return new StringBuffer().append("Favourite ").append(index).toString();
        }
    }

    /**
     * Resolves a share's display name through the CP-FILE application's localizer. SD and USB use
     * the STORAGE_SD and STORAGE_USB keys, with "<STORAGE_SD>" or "<STORAGE_USB>" as the second
     * argument. Any other share uses the key "<share>.NET_SHARE_NAME", with the share's
     * NET_SHARE_PATH, or null, as the second argument. Returns null when CP-FILE is not available
     * or has no configuration. These comparisons are case-sensitive, unlike those in getMountInfo.
     */
    private static String getShareLocalizedName(String shareName) {
        ApplicationService appService = Activator.getApplicationService("CP-FILE", -1);
        if (appService != null) {
            ApplicationLocalizer localizer = appService.getLocalizer();
            if ("SD".equals(shareName)) {
                return localizer.getLocalizedConfigProperty(CustomFilesHandler.SD_NAME,
                                                            new StringBuffer().append("<").append(CustomFilesHandler.SD_NAME)
                                                            .append(">").toString());
            } else if ("USB".equals(shareName)) {
                return localizer.getLocalizedConfigProperty(CustomFilesHandler.USB_NAME,
                                                            new StringBuffer().append("<").append(CustomFilesHandler.USB_NAME)
                                                            .append(">").toString());
            } else {
                ConfigNode config = ((DefaultCPConfigurable)appService).getConfig();
                if (config != null) {
                    ConfigNode share = config.getChild(shareName);
                    String sharePath = share != null ? (String)share.getProperty(CustomFilesHandler.SHARE_PATH) : null;
                    return localizer.getLocalizedConfigProperty(new StringBuffer().append(shareName)
                                                                .append(".")
                                                                .append(CustomFilesHandler.SHARE_NAME).toString(),
                                                                sharePath);
                }
            }
        }
        return null;
    }

    /**
     * Built once from the radio array cached by ConfigurationHandler; later configuration changes
     * need clear before they appear.
     */
    public static CustomFile getRadioStations(final ApplicationService service) {
        if (radioStationsHolder == null) {
            radioStationsHolder = getStations(new LocalizedNameCallable() {
                public String getName() {
                    return service.getLocalizer().getLocalizedProperty(WEB_RADIO_HOLDER);
                }
            }, ConfigurationHandler.getRadioStations(), false);
        }
        return radioStationsHolder;
    }

    public static CustomFile getTVStations(final ApplicationService service) {
        if (tvStationsHolder == null) {
            tvStationsHolder = getStations(new LocalizedNameCallable() {
                public String getName() {
                    return service.getLocalizer().getLocalizedProperty(WEB_TV_HOLDER);
                }
            }, ConfigurationHandler.getTVStations(), true);
        }
        return tvStationsHolder;
    }

    /**
     * Creates one WebSource per station, in array order, from the station's config name, display
     * name and URL. The holder is created before the entries because each WebSource takes it as
     * its parent argument. isVideo selects both the icon variant and the WebSource's video flag.
     */
    private static CustomFile getStations(LocalizedNameCallable callable, Station[] stations, boolean isVideo) {
        CustomFile[] urls = new CustomFile[stations.length];
        CustomFile group = Activator.getFileHelper().createFilesHolder(callable, urls);
        group.setIconDescriptor(new IconDescriptor("08", isVideo ? "043" : "042", 1));
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = new WebSource(stations[i].configName,
                                    group,
                                    stations[i].stationName,
                                    stations[i].stationURL, isVideo);
        }
        return group;
    }

    private static boolean isPlaylist(Favourite favourite) {
        return MediaUtils.isPlaylist(favourite.filename);
    }

    /**
     * USB and SD, in any letter case, get fixed local mount descriptions. Any other share is
     * treated as a network share, and its path, user and password are read from the CP-FILE
     * configuration, each null when not set. The share must not be null; ConfigurationHandler
     * keeps only favourites whose share is set.
     */
    private static FSMountInfo getMountInfo(Favourite favourite) {
        String shareName = favourite.share;
        FSMountInfo result = null;
        if (shareName.equalsIgnoreCase("USB")) {
            result = new FSMountInfo(shareName, 1,
                                     "usb", null, null, null);
        } else if (shareName.equalsIgnoreCase("SD")) {
            result = new FSMountInfo(shareName, 2,
                                     "sd", null, null, null);
        } else {
            String sharePath = getPropertyFromFileBrowser(shareName, "NET_SHARE_PATH");
            String username = getPropertyFromFileBrowser(shareName, "NET_SHARE_USER");
            String password = getPropertyFromFileBrowser(shareName, "NET_SHARE_PWD");

            result = new FSMountInfo(shareName, 0, shareName,
                sharePath, username, password);
        }
        return result;
    }

    /**
     * Reads one property of the child node named after the share in the CP-FILE application's
     * configuration. Returns null when that configuration, the node or the property is missing.
     */
    private static String getPropertyFromFileBrowser(String shareName, String property) {
        ConfigNode cfNode = Activator.getApplicationConfig("CP-FILE", -1);
        if (cfNode != null) {
            cfNode = cfNode.getChild(shareName);
            if (cfNode != null) {
                return (String)cfNode.getProperty(property);
            }
        }
        return null;
    }
}
