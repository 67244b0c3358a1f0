/*
 * Lays out and fills the device information screen: side-by-side text columns for customer contact
 * details, network addresses with an optional WLAN quality bar, version numbers with the device's
 * friendly name, and system status, plus an optional row of push buttons at the bottom. The
 * constructor reads static properties from the service once, then builds the customer and version
 * columns. It then calls systemInfoUpdated0 with null so the dynamic columns appear with a
 * retrieving placeholder, and finally registers itself as the service's listener. Later updates go
 * through systemInfoUpdated, which moves the work onto the Qt event loop and skips it once the
 * panel is disposed.
 */
package com.zennotec.cp.impl.gui.deviceinfo;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.deviceinfo.DeviceInfo;
import com.zennotec.cp.app.deviceinfo.DeviceInfoListener;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QFontMetrics;

import java.util.Dictionary;

/**
 * The control panel for displaying the device info on commandpanels.
 * 
 */
public class DeviceInfoPanel extends KControlPanel implements DeviceInfoListener
{
    private static final KInsets LABEL_INSETS1_9 = new KInsets(5, 12, 0, 6);
    private static final KInsets LABEL_INSETS2_9 = new KInsets(5, 0, 0, 0);
    private static final KInsets LABEL_INSETS3_9 = new KInsets(5, 6, 0, 12);
    private static final KInsets LABEL_INSETS_12 = new KInsets(8, 15, 0, 15);

    /**
     * The same object as the application service, cast in the constructor, so that service must
     * implement DeviceInfo.
     */
    private DeviceInfo deviceInfoService;

    private ApplicationLocalizer localizer;
    
    /**
     * The width of each single-width column, fixed in the constructor and reused by
     * systemInfoUpdated0 when it places the columns it creates.
     */
    private int width1;

    /**
     * The customer and versions labels are created in the constructor, and the addresses and
     * status labels by the first systemInfoUpdated0 call. The WLAN bar and the friendly name label
     * are null whenever the latest info lacks their values.
     */
    private KLabel customerServiceLabel;
    private KLabel versionsLabel;
    private KLabel addressesLabel;
    private KProgressBar wlanQualitySlider;
    private KLabel friendlyNameLabel;
    private KLabel systemStatusLabel;
    
    /**
     * Construct the Device Info UI.
     * 
     */
    public DeviceInfoPanel(ApplicationService appService, QSizeF parentSize)
    {
        super("Device Info Panel");

        // Cast: the service passed in must implement DeviceInfo.
        this.deviceInfoService = (DeviceInfo)appService;
        this.localizer = appService.getLocalizer();

        // initialize static data from the service
        Dictionary info = this.deviceInfoService.getDeviceProperties();

        // see also DeviceInfoPanel.systemInfoUpdated0()

        boolean is9Inch = KUtils.is9Inch();
        // On 9-inch screens the parent width, less 32, is split into five equal units. For
        // example, a width of 1032 gives width1 = 200, width2 = 408 and hgap = 8, so the columns
        // start at 0, 416, 624 and 832 and end exactly at 1032.
        this.width1 = (int) (is9Inch ? (parentSize.width() - 32) / 5.0 : GUIConstants.getApplicationButtonSize().width());
        int width2 = is9Inch ? width1 * 2 + 8 : (int) GUIConstants.getCellWidth(2);
        int hgap = is9Inch? 8 : 10;
            
        // Button labels come from the static properties; the value may be missing or contain empty
        // entries.
        String[] hkeys = (String[]) info.get("HKEYS");
        
        // check for actual application buttons
        boolean hasButtons = false;
        // hasButtons becomes true only if at least one key is non-null and non-empty, so a list of
        // all-empty keys adds no button row.
        if (hkeys != null && hkeys.length > 0) {
            for (int i=0; i < hkeys.length; i++) {
                if (hkeys[i] != null && hkeys[i].length() > 0) {
                    hasButtons = true;
                    break;
                }
            }
        }

        if(hasButtons) {
            // Horizontal buttons.
            double x = 0;
            // The buttons sit at the top of the last cell row.
            double y = GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), 0).y();
            // Splits the width evenly into one slot per key. For example, 3 keys and a width of
            // 1032 give (1032 - 16) / 3 ≈ 338.7 per slot.
            double w = (parentSize.width() - (hkeys.length - 1) * 8) / hkeys.length;
            double h = GUIConstants.getApplicationButtonSize().height();
            // Covers every key except the last. x advances for each slot, even when a key is
            // empty, so an empty key leaves a gap instead of shifting the later buttons left.
            for(int i = 0; i < hkeys.length - 1; i++, x += w + hgap) {
                if (hkeys[i] != null && hkeys[i].length() > 0) {
                    KPushButton button = new KPushButton(hkeys[i], false, true);
                    button.setBounds(x, y, w, h);
                    add(button);
                }
            }
            // the last button takes the remaining width
            if (hkeys[hkeys.length - 1] != null && hkeys[hkeys.length - 1].length() > 0) {
                // The last button runs from its slot start to the panel's right edge, whatever
                // width the earlier slots used.
                w = parentSize.width() - x;
                KPushButton button = new KPushButton(hkeys[hkeys.length - 1], false, true);
                button.setBounds(x, y, w, h);
                add(button);
            }
        }

        // With buttons, the text columns use the height GUIConstants gives for the last row index,
        // which leaves the button row free; without buttons, they use the full parent height.
        double height = hasButtons? GUIConstants.getCellHeight(GUIConstants.getLastCellRow()) : parentSize.height();

        // Every label copies this foreground colour from the push-button skin.
        setForeground(KSkinManager.getColor("PushButton", "Foreground"));

        customerServiceLabel = new KLabel();
        add(customerServiceLabel);
        customerServiceLabel.setForeground(getForeground());
        customerServiceLabel.setBounds(0, 0, width2, height);
        customerServiceLabel.setWordwrap(true);
        customerServiceLabel.setWordwrapLines(-1);
        customerServiceLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
        customerServiceLabel.setTextInsets(is9Inch ? LABEL_INSETS1_9 : LABEL_INSETS_12);
        
        StringBuffer buffer = new StringBuffer();
        // The text is a heading, a blank line, the name, street and number, postcode and city,
        // then telephone and fax, each with a localized prefix; the property values are appended
        // as they are.
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Customer.Info")).append('\n').append('\n');
        buffer.append(info.get("CUSTOMER_NAME")).append('\n');
        buffer.append(info.get("CUSTOMER_STREET")).append(' ');
        buffer.append(info.get("CUSTOMER_STREET_NUMBER")).append('\n');
        buffer.append(info.get("CUSTOMER_POST_CODE")).append(' ');
        buffer.append(info.get("CUSTOMER_CITY")).append('\n');
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Customer.Telephone")).append(' ');
        buffer.append(info.get("CUSTOMER_TELEPHONE")).append('\n');
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Customer.Fax")).append(' ');
        buffer.append(info.get("CUSTOMER_FAX")).append('\n');
        customerServiceLabel.setText(buffer.toString());

        
        versionsLabel = new KLabel();
        add(versionsLabel);
        versionsLabel.setForeground(getForeground());
        // Placed in the third column, after the customer column, a gap, the addresses column width
        // and another gap; the addresses label itself is created later, in systemInfoUpdated0.
        versionsLabel.setBounds(width2 + hgap + width1 + hgap, 0, width1, height);
        versionsLabel.setWordwrap(true);
        versionsLabel.setWordwrapLines(-1);
        versionsLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
        versionsLabel.setTextInsets(is9Inch ? LABEL_INSETS3_9 : LABEL_INSETS_12);
        
        buffer = new StringBuffer();
        String key, val;
        key = localizer.getLocalizedProperty("DeviceInfo.Serial.Number");
        val = (String) info.get("SERIAL_NUMBER");
        buffer.append(key).append('\n');
        // A missing or empty value becomes a single space, so the line still takes up a row. The
        // friendly name label is positioned by counting these rows.
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');
        
        key = localizer.getLocalizedProperty("DeviceInfo.Firmware.Version");
        val = (String) info.get("FIRMWARE_VERSION");
        buffer.append(key).append('\n');
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');
          
        // Looks the text up with a null default so that a missing or blank translation falls back
        // to the built-in English label.
        key = localizer.getLocalizedProperty("DeviceInfo.Atmel.Version", (String) null);
        val = (String) info.get("ATMEL_NUMBER");
        buffer.append(key != null && key.trim().length() != 0? key : "Atmel Version:").append('\n');
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');

        // heading for the friendlyNameLabel
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Friendly.Name")).append('\n');

        versionsLabel.setText(buffer.toString());

        // create and fill in dynamic information and add deferred components
        systemInfoUpdated0(null);

        // Registered last, so an update cannot reach systemInfoUpdated0 before all labels exist.
        this.deviceInfoService.setDeviceInfoListener(this);
    }

    /**
     * @see com.zennotec.cp.app.deviceinfo.DeviceInfoListener#systemInfoUpdated(java.util.Dictionary)
     */
    public void systemInfoUpdated(final Dictionary info)
    {
        // The update is posted to run later in the Qt event loop instead of in the caller's
        // thread.
        QCoreApplication.invokeLater(new QTRunnable() {

            public void safeRun() {
                // The panel may be disposed between posting and running, and in that case the
                // update is dropped.
                if (DeviceInfoPanel.this.isDisposed())
                    return;
                systemInfoUpdated0(info);
            }
            
        });
    }
    
    /**
     * The functional part of {@link #systemInfoUpdated(Dictionary)}. If the given information 
     * dictionary is <code>null</code>, a "retrieving" text is shown in place of the values. 
     * 
     * @param info the {@link Dictionary} with the relevant system information (may be 
     *  <code>null</code>).
     */
    final void systemInfoUpdated0(Dictionary info) {
        // With null info, this placeholder replaces every dynamic value.
        String strRetrieving = localizer.getLocalizedProperty("DeviceInfo.Retrieving"); 
        boolean is9Inch = KUtils.is9Inch();
        int hgap = is9Inch ? 8 : 10;

        // The dynamic columns take the customer column's height, which the constructor already
        // set.
        double height = customerServiceLabel.getHeight();
        
        // Create and fill in/update addresses panel.
        
        if (addressesLabel == null) {
            addressesLabel = new KLabel();
            add(addressesLabel);
            addressesLabel.setForeground(getForeground());
            // Placed directly right of the customer column plus the gap; this happens only on the
            // first call.
            addressesLabel.setBounds(customerServiceLabel.getX() + customerServiceLabel.getWidth() + hgap, 0, width1, height);
            addressesLabel.setWordwrap(true);
            addressesLabel.setWordwrapLines(-1);
            addressesLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
            addressesLabel.setTextInsets(is9Inch ? LABEL_INSETS2_9 : LABEL_INSETS_12);
        }

        StringBuffer buffer = new StringBuffer();
        String key, val;
        
        key = localizer.getLocalizedProperty("DeviceInfo.IP.Address", (String) null);
        // For example: with null info the value is the placeholder; with info present but no
        // IP_ADDRESS, it is null and shows as a single space.
        val = info == null? strRetrieving : (String) info.get("IP_ADDRESS");
        buffer.append(key != null && key.trim().length() != 0 ? key.trim() : "IP address:").append('\n');
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');
        
        
        key = localizer.getLocalizedProperty("DeviceInfo.MAC.Address", (String) null);
        val = info == null? strRetrieving : (String) info.get("MAC_ADDRESS");
        buffer.append(key != null && key.trim().length() != 0 ? key.trim() : "MAC Address:").append('\n');
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');
        
        key = localizer.getLocalizedProperty("DeviceInfo.KNX.Address", (String) null);
        val = info == null? strRetrieving : (String) info.get("KNX_ADDRESS");
        buffer.append(key != null && key.trim().length() != 0 ? key.trim() : "KNX Phys. Address:").append('\n');
        buffer.append(val != null && val.length() > 0 ? val : " ").append('\n').append('\n');
        
        // The WLAN section appears only when info carries WLAN_QUALITY, so it is never shown while
        // values are still being retrieved.
        Integer wlan = info != null? (Integer) info.get("WLAN_QUALITY") : null;
        if (wlan != null) { // Publish WLAN quality info.
            key = localizer.getLocalizedProperty("DeviceInfo.WLAN.Quality", (String) null);
            buffer.append(key != null && key.trim().length() != 0 ? key : "WLAN Quality:").append('\n');
            
            if(wlanQualitySlider == null) {
                wlanQualitySlider = new KProgressBar((byte) 0, (byte) 1);
                // The bar has a range of 0 to 5 with an extent of 1, and it is created only once.
                wlanQualitySlider.setRange(0, 5);
                wlanQualitySlider.setExtent(1);
                add(wlanQualitySlider);
            }

            // The value is passed to the bar as it is, with no clamping here.
            wlanQualitySlider.setValue(wlan.intValue());

            QFontMetrics fm = new QFontMetrics(addressesLabel.getFont());
            int sliderHandleWidth = 0;
            int sliderHeight = is9Inch ? 3 : 4; 
            KInsets insets = addressesLabel.getTextInsets();
            // sliderHandleWidth is zero, so the bar spans the label's width minus its left and
            // right text insets.
            int sliderWidth = width1 - insets.left - insets.right + sliderHandleWidth;
            // place the slider below the text lines of the label
            int lines = 
                KUtils.getWordwrappedStringLineCount(buffer.toString(), sliderWidth - sliderHandleWidth, fm) + 4;
            // The bar's top is the label top, plus the wrapped line count of the text so far
            // (which ends with the WLAN heading) plus four, times the line spacing, plus the top
            // inset, minus half the bar height and half the font ascent. For example, 9 lines and
            // a spacing of 20 place it about 260 pixels down, plus the inset.
            wlanQualitySlider.setBounds(
                    addressesLabel.x() + insets.left - sliderHandleWidth / 2, 
                    addressesLabel.y() + lines * fm.lineSpacing() + insets.top - sliderHeight / 2 - fm.ascent() / 2, 
                    sliderWidth, sliderHeight);

        } else if(wlanQualitySlider != null) {
            // When WLAN quality is no longer reported, the bar is removed and the field cleared,
            // so a later report creates a new bar.
            remove(wlanQualitySlider, true);
            wlanQualitySlider = null;
        }
        // The text is set after the bar's position is worked out, but that position depends only
        // on the buffer.
        addressesLabel.setText(buffer.toString());
        
        // Update friendlyNameLabel
        
        buffer = new StringBuffer(versionsLabel.getText());
        // The measurement starts from the versions text, which ends with the friendly name
        // heading.
        val = info == null? strRetrieving : (String) info.get("FRIENDLY_NAME");
        // val is null only when info is present but has no FRIENDLY_NAME; in that case the label
        // is removed.
        if(val != null) {
            val = val.trim();
            double textWidth = width1 - versionsLabel.getTextInsets().left
                - versionsLabel.getTextInsets().right;
            if(friendlyNameLabel == null) {
                friendlyNameLabel = new KLabel(val);
                add(friendlyNameLabel);
                friendlyNameLabel.setForeground(getForeground());
                // Drawn above the versions label, because the two overlap.
                friendlyNameLabel.setZValue(versionsLabel.zValue() + 1);
                friendlyNameLabel.setTextInsets(is9Inch ? LABEL_INSETS3_9 : LABEL_INSETS_12);
                friendlyNameLabel.setWordwrap(true);
                friendlyNameLabel.setWordwrapLines(-1);
                friendlyNameLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
            } else {
                friendlyNameLabel.setText(val);
            }

            QFontMetrics fm = new QFontMetrics(versionsLabel.getFont());
            int lines = KUtils.getWordwrappedStringLineCount(buffer.toString(), (int) textWidth, fm);
            // The three extra lines move the label past the blank lines and the heading. For
            // example, 10 wrapped lines and a spacing of 20 put it 260 pixels below the versions
            // label's top.
            lines += 3;
            double labelY = versionsLabel.y() + lines * fm.lineSpacing();
            // The height runs from labelY down to the common column height.
            double labelH = height - labelY;
            // The width covers the versions column, one gap and one more column width.
            friendlyNameLabel.setBounds(
                    versionsLabel.x(), labelY,
                    versionsLabel.getWidth() + hgap + width1, labelH );

        } else if(friendlyNameLabel != null) {
            remove(friendlyNameLabel, true);
            friendlyNameLabel = null;
        }
        
        // Create and fill in/update system status panel.

        if(systemStatusLabel == null) {
            // finally add deferred dynamic label                     
            systemStatusLabel = new KLabel();
            add(systemStatusLabel);
            systemStatusLabel.setForeground(getForeground());
            // Placed to the right of the versions column plus the gap, and created only once.
            systemStatusLabel.setBounds(versionsLabel.x() + versionsLabel.getWidth() + hgap, 0, width1, height);
            systemStatusLabel.setWordwrap(true);
            systemStatusLabel.setWordwrapLines(-1);
            systemStatusLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
            systemStatusLabel.setTextInsets(is9Inch ? LABEL_INSETS1_9 : LABEL_INSETS_12);
        }
        
        // fill system status panel 
        
        buffer = new StringBuffer();
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Status.FreeSpace")).append('\n');
        if (info != null) {
            Integer freeSpace = (Integer) info.get("FREE_SPACE");
            // A missing FREE_SPACE value is shown as 0%.
            buffer.append(freeSpace != null? freeSpace.intValue() : 0).append('%');
        } else {
            buffer.append(strRetrieving);
        }
        buffer.append('\n').append('\n');
        
        String knxStateStr = null;
        if (info == null) {
            knxStateStr = strRetrieving;
        } else {
            Boolean knxState = (Boolean)info.get("KNX_STATE");
            // KNX is reported OK only when KNX_STATE is TRUE; a missing or false value shows the
            // no-network text.
            String knxStateProperty =
                knxState != null && knxState.booleanValue() ? "DeviceInfo.Status.OK" : "DeviceInfo.Status.NoNetwork";
            knxStateStr = localizer.getLocalizedProperty(knxStateProperty);
        }
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Status.KNXState")).append('\n');
        buffer.append(knxStateStr).append('\n').append('\n');
        
        buffer.append(localizer.getLocalizedProperty("DeviceInfo.Status.Info"));
        if (info != null) {

            // Each set flag adds its own line, and OK is added only when none are set. For
            // example, LOW_SPACE and NO_NETWORK both true give two lines and no OK.
            boolean ok = true;
            Boolean lowSpace = (Boolean) info.get("LOW_SPACE");
            // Each Boolean is checked for null before it is unboxed, so a missing flag counts as
            // false.
            if (lowSpace != null && lowSpace) {
                ok = false;
                buffer.append('\n').append(localizer.getLocalizedProperty("DeviceInfo.Status.LowDisk"));
            }
            Boolean badSectors = (Boolean) info.get("BAD_SECTORS");
            if (badSectors != null && badSectors) {
                ok = false;
                buffer.append('\n').append(localizer.getLocalizedProperty("DeviceInfo.Status.BadSectors"));
            }
            Boolean noNetwork = (Boolean) info.get("NO_NETWORK");
            if (noNetwork != null && noNetwork) {
                ok = false;
                buffer.append('\n').append(localizer.getLocalizedProperty("DeviceInfo.Status.NoNetwork"));
            }
            if (ok) {
                buffer.append('\n').append(localizer.getLocalizedProperty("DeviceInfo.Status.OK"));
            }
        } else {
            buffer.append('\n').append(strRetrieving);
        }

        systemStatusLabel.setText(buffer.toString());
    }
    
}
