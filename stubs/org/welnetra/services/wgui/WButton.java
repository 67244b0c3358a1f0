/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WButton): a button
 * command.
 */
package org.welnetra.services.wgui;

public interface WButton extends WCommand {
}
