package com.zennotec.cp.impl.gui.settings.network.panels;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.dialogs.IPv4EntryDialog;
import com.zennotec.cp.gui.settings.utils.InputButton;

/**
 * <p>
 * Description: Represents a button with an IPv4 address. Pressing the button
 * will open a dialog to allow the user to enter a new address
 * </p>
 */
public class IPv4Input extends InputButton {
    // The title is the dialog's header, the buttonText the text of the
    // dialog's OK button
    public IPv4Input(final String title, final String buttonText,
            final String address, final boolean isMask) {
        // A null address shows the single-space placeholder, which addressToByteArray reads back
        // as "no address".
        super(address != null ? address : " ");

        this.addButtonListener(new KActionAdapter() {
            public void releasedShort(KAction action) {
                final byte[] ip = addressToByteArray();
                ipDialog.setMask(isMask);
                ipDialog.setHeaderTitle(title);
                ipDialog.setOkButtonText(buttonText);
                ipDialog.setAddress(ip);
                // showDialog is run on its own thread so the listener returns at once; the address
                // is only written back after the dialog returns.
                new Thread(new Runnable() {
                    public void run() {
                        ipDialog.showDialog(true);
                        // close() may have set ipDialog to null while the dialog was open; then
                        // the result is dropped.
                        if (ipDialog != null) {
                            setAddress(ipDialog.getAddress());
                        }
                    }
                }).start();
            }

            public void releasedLong(KAction action) {
                releasedShort(action);
            }
        });
    }

    public void close() {
        ipDialog.hideDialog();
        ipDialog = null;
    }

    public void setAddress(byte address[]) {
        // The dialog thread can finish after the button is disposed, so the text is only set while
        // it is still live.
        if (!isDisposed()) {
            setText(addressToString(address));
        }
    }

    /**
     * Converts address in byte array to string in i.j.k.l form
     * 
     * @param address
     * @return The address as a string in i.j.k.l form
     */
    public static String addressToString(byte address[]) {
        if (address == null) {
            return " ";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                result.append('.');
            }
            // Masking with 0xff turns signed bytes into 0..255, e.g. (byte)-64 prints as 192, not
            // -64.
            result.append(String.valueOf(address[i] & 0xff));
        }
        return result.toString();
    }

    /**
     * Returns the address as a byte array, converted from string form (i.j.k.l)
     * 
     * @return Address, or null if no address is set
     */
    final byte[] addressToByteArray() {
        String ip = getText();
        // " " is the placeholder text for a missing address
        if (ip == null || ip.trim().length() == 0) {
            return null;
        }
        String field1, field2, field3, field4;

        // Expects exactly three dots; text with fewer makes indexOf return -1 and substring throw.
        field1 = ip.substring(0, ip.indexOf("."));
        ip = ip.substring(ip.indexOf(".") + 1);

        field2 = ip.substring(0, ip.indexOf("."));
        ip = ip.substring(ip.indexOf(".") + 1);

        field3 = ip.substring(0, ip.indexOf("."));
        ip = ip.substring(ip.indexOf(".") + 1);

        field4 = ip;

        // The casts keep only the low 8 bits, so "192" becomes -64 and addressToString gives back
        // "192"; a number above 255 is not rejected.
        return new byte[] { (byte) Integer.parseInt(field1),
                (byte) Integer.parseInt(field2),
                (byte) Integer.parseInt(field3),
                (byte) Integer.parseInt(field4) };
    }

    IPv4EntryDialog ipDialog = IPv4EntryDialog.getInstance();

}
