/*
 * Keeps the radio buttons of one group in a list in insertion order, managed through
 * package-private methods that KRadioButton calls. getRadioButtons returns a new array copy of
 * that list. resetGroupButtons unchecks every checked member except one given button.
 */
package com.zennotec.cp.app.gui.basic;

import com.trolltech.qt.QtJambiObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KRadioGroup {

    private List radioButtons = new ArrayList();

    public KRadioButton[] getRadioButtons() {
        KRadioButton[] buttons = new KRadioButton[radioButtons.size()];
        radioButtons.toArray(buttons);
        return buttons;
    }

    boolean addRadioButton(KRadioButton button) {
        // add does not reject duplicates; KRadioButton.setGroup calls containsRadioButton first.
        return radioButtons.add(button);
    }

    boolean removeRadioButton(KRadioButton button) {
        return radioButtons.remove(button);
    }

    boolean containsRadioButton(KRadioButton button) {
        return radioButtons.contains(button);
    }

    void resetGroupButtons(KRadioButton exclude) {
        Iterator it = radioButtons.iterator();
        while (it.hasNext()) {
            KRadioButton radio = (KRadioButton) it.next();
            // Matches members with equals, so exclude must not be null.
            if (radio.isChecked() && !exclude.equals(radio)) {
                radio.setChecked(false);
            }
        }
    }

}
