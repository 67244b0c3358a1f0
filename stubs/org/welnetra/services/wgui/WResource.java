/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WResource): a component
 * whose texts are localized. A text starting with "$" is the key (without the "$") of a text of
 * the resource type, looked up through the ResourceProvider service in the session's locale
 * (session attribute "locale.attr.name"), with the arguments set by setArgs.
 */
package org.welnetra.services.wgui;

public interface WResource extends WComponent {

  void setResourceType(String resourceType);

  String getResourceType();

  void setArgs(Object[] args);

  /** Asks the pages to put the input focus on this component. */
  void requestFocus();

  /** The text the browser shows when the pointer rests on the component. */
  void setTooltip(String tooltip);

  /** The tooltip for one session. */
  void setTooltip(String tooltip, String sessionId);

  /** Drops the tooltip of the session, which shows the shared one again. */
  void removeTooltip(String sessionId);

  void removeTooltipSessionValues();
}
