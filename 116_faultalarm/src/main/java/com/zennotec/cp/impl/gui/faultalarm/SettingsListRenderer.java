/*
 * Renders a settings list whose elements are SettingsEntry objects. Columns 0 and 1 show sensor
 * and type labels, column 2 a blip checkbox and column 3 a scene checkbox; any other column gets
 * an email checkbox. Each checkbox starts from the entry's current flag. On a short or long
 * release it writes its own checked state back through the entry to the channel, so each toggle
 * changes the setting right away.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;

public class SettingsListRenderer extends KListRenderer {
	public final KMultipartImage LIST_ICON = KSkinManager.getImage("08", "004");

	public KScrollableComponent getCellComponent(KList list, Object element, int column) {
		// The cast requires every list element to be a SettingsEntry; the final local lets the
		// listeners below reach it.
		final SettingsEntry entry = (SettingsEntry)element;
		KScrollableComponent component = null;
		if (column == 0) {
			component = new KLabel(entry.getSensor());
		} else if (column == 1) {
			component = new KLabel(entry.getType());
		} else if (column == 2) {
			final KCheckBox checkBlip= new KCheckBox();
	        checkBlip.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
	        checkBlip.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		    checkBlip.setChecked(entry.isBlipEnabled());
		    // Both release handlers write the box's own checked state, not the entry's, back to
		    // the blip flag.
		    checkBlip.addKActionListener(new KActionAdapter() {
	            public void releasedLong(KAction action) {
	            	entry.setBlipEnabled(checkBlip.isChecked());
	            }
	            public void releasedShort(KAction action) {
	            	entry.setBlipEnabled(checkBlip.isChecked());
	            }
	        }
		    );
	        component = checkBlip;
		} else if (column == 3) {
			final KCheckBox checkScene= new KCheckBox();
	        checkScene.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
	        checkScene.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		    checkScene.setChecked(entry.isSceneEnabled());
		    // Scene mirrors the blip column, sending the checkbox state to setSceneEnabled on
		    // either release.
		    checkScene.addKActionListener(new KActionAdapter() {
	            public void releasedLong(KAction action) {
	            	entry.setSceneEnabled(checkScene.isChecked());
	            }
	            public void releasedShort(KAction action) {
	            	entry.setSceneEnabled(checkScene.isChecked());
	            }
	        }
		    );
	        component = checkScene;
		} else {
			// Column 4 and any higher index fall here, so the email checkbox is the default cell.
			final KCheckBox checkEmail= new KCheckBox();
	        checkEmail.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
	        checkEmail.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		    checkEmail.setChecked(entry.isEmailEnabled());
		    checkEmail.addKActionListener(new KActionAdapter() {
	            public void releasedLong(KAction action) {
	            	entry.setEmailEnabled(checkEmail.isChecked());
	            }
	            public void releasedShort(KAction action) {
	            	entry.setEmailEnabled(checkEmail.isChecked());
	            }
	        }
		    );
	        component = checkEmail;
		}
		return component;
	}

	/**
	 * Takes no column, so every gap gets the same left column inset.
	 */
	public int getInsetBetweenColumns() {
		return super.COLUMN_INSETS.left;
	}
}
