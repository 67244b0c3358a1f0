package com.zennotec.cp.app.guimodel;

/**
 * Denotes an ApplicationGUI as cacheable. If the application is marked as
 * cacheable, Shell instances maintain a cache of such GUI's and reuse them if
 * needed. This promotes performance, but keeping state should be treated
 * carefully. Before caching a GUI it gets deactivated by the shell. When
 * activating a cached GUI, the application is notified through the standard
 * activation mechanisms. In a more radical scenario a framework may impose
 * restart policy after activation of a cached GUI.
 * 
 */
public interface CacheableGUI {

}
