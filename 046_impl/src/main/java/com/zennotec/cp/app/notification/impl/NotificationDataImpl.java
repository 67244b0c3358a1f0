/*
 * Holds one notification entry (title and description keys, application type, timestamp, id and
 * parent category) and builds its display text when asked, using the localizer taken from the
 * notification center. getTitle and getDescription send keys through getLocalizedProperty or
 * getLocalizedConfigProperty, and both of those end in formatText, which flattens line breaks.
 * Besides the read flag, the description config key and the default parameters are the only fields
 * set after construction. They must be set before getDescription is called to take effect.
 * markAsRead sets the flag and reports the entry back to the center.
 */
package com.zennotec.cp.app.notification.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.data.CategoryData;
import com.zennotec.cp.app.notification.data.NotificationData;

import java.util.Date;

public class NotificationDataImpl implements NotificationData {

    protected final String titleKey;
    protected final String descriptionKey;
    protected final String applicationType;

    private final long timestamp;
    private final int id;
    private final CategoryData parentCategory;
    protected final NotificationCenterImpl notificationCenter;
    /**
     * Starts false, so every new entry is unread; it is read and written only inside the
     * synchronized markAsRead and isUnread.
     */
    private boolean isRead;
    protected ApplicationLocalizer localizer;
    private String descriptionConfigKey;
    private Object[] defParams;

    public NotificationDataImpl(NotificationCenterImpl notificationCenter, CategoryData parentCategory,
            String titleKey, String descriptionKey, String applicationType, long timestamp, int id) {
        super();
        this.notificationCenter = notificationCenter;
        // The center passed in must also implement ApplicationService, otherwise construction
        // fails with a ClassCastException.
        this.localizer = ((ApplicationService) notificationCenter).getLocalizer();
        this.parentCategory = parentCategory;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.applicationType = applicationType;
        this.timestamp = timestamp;
        this.id = id;
    }

    /**
     * Sets the config key used for the description when no description key is set.
     * 
     * @param configKey
     */
    protected void setDescriptionConfigKey(String configKey) {
        this.descriptionConfigKey = configKey;
    }

    /**
     * Sets default parameters.
     * 
     * @param defParams
     */
    public void setDefaultParameters(Object[] defParams) {
        this.defParams = defParams;
    }

    /**
     * @return Returns the parentCategory.
     */
    @Override
    public CategoryData getParentCategory() {
        return this.parentCategory;
    }

    /**
     * @return Returns the localized title.
     */
    @Override
    public String getTitle() {
        return getLocalizedProperty(this.titleKey);
    }

    /**
     * @return Returns the localized description.
     */
    @Override
    public String getDescription() {
        // A non-null description key wins; otherwise the config key path is used, with defParams
        // as its parameters.
        return descriptionKey != null ? getLocalizedProperty(descriptionKey) : getLocalizedConfigProperty(descriptionConfigKey);
    }

    @Override
    public String getApplicationType() {
        return this.applicationType;
    }

    /**
     * @return Returns the timestamp.
     */
    @Override
    public long getTime() {
        return this.timestamp;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public synchronized void markAsRead() {
        this.isRead = true;
        // The flag is set before the callback, so the center already sees the entry as read; the
        // call runs while this object's lock is held.
        this.notificationCenter.notificationMarkedAsRead(this);
    }

    @Override
    public synchronized boolean isUnread() {
        return !this.isRead;
    }

    @Override
    public String toString() {
        // Prints the raw keys, not localized text, and omits null keys; title "A" with no
        // description gives "NotificationDataImpl [title=A, time=<date>]".
        return new StringBuffer().append("NotificationDataImpl [")
                .append(this.titleKey != null ? new StringBuffer().append("title=").append(this.titleKey).append(", ").toString() : "")
                .append(this.descriptionKey != null ? new StringBuffer().append("description=").append(this.descriptionKey).append(", ").toString() : "")
                .append("time=").append(new Date(this.timestamp)).append("]").toString();
    }

    private String getLocalizedProperty(String key) {
        // With no application type the key itself is returned unlocalized; otherwise it is looked
        // up against the application type and the fixed "CP-SHELL" entry.
        String text = this.applicationType != null ? this.localizer.getExternalLocalizedProperty(key, new String[] { this.applicationType,
                                                                                                                    "CP-SHELL" }) : key;
        return formatText(text);
    }

    private String getLocalizedConfigProperty(String descriptionConfigKey) {
        // Same null fallback as getLocalizedProperty: without an application type the config key
        // itself becomes the text.
        String text = this.applicationType != null ? this.localizer.getExternalLocalizedConfigProperty(descriptionConfigKey, this.defParams,
                                                                                                       descriptionConfigKey,
                                                                                                       this.applicationType) : descriptionConfigKey;
        return formatText(text);
    }

    /**
     * Null becomes an empty string, and each CR and LF is replaced on its own, so "a\r\nb" becomes
     * "a  b" with two spaces.
     */
    protected static String formatText(String text) {
        if (text == null) {
            return "";
        }
        String result = text.replace('\r', ' ');
        result = result.replace('\n', ' ');
        return result;
    }
}
