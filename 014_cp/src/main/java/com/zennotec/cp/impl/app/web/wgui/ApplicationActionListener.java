/*
 * Handles action events raised through the applications' command configurations, keeping the web
 * access components it was given at construction.
 */
package com.zennotec.cp.impl.app.web.wgui;

import com.zennotec.cp.impl.app.web.CPWebAccessComponents;

import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;

/**
 * Listens out for commands raised by the applications via their WCommand
 * configurations.
 *
 */
public class ApplicationActionListener implements ActionListener {
    private CPWebAccessComponents webAccessComponents;

    /**
     * Stores the supplied components as given, with no null check.
     */
    public ApplicationActionListener(CPWebAccessComponents wac) {
        webAccessComponents = wac;
    }

    public void actionPerformed(ActionEvent event) {
        event.getWComponent();
        event.getSessionId();
    }
}
