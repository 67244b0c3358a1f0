package com.zennotec.cp.app.guimodel;

/**
 * Creates application GUIs for the application types it lists and is told when services of those
 * types come and go.
 */
public interface ApplicationGUIFactory {

    /**
     * A standard hand-held character mode user interface for a
     * bounded container.
     */
    public static final int STANDARD_APPLICATION_CHARACTER = 1;

    /**
     * A classic Panel-General type user interface.
     */
    public static final int COMPACT_APPLICATION_CHARACTER = 2;

    /**
     * A bubble for a bounded container.
     */
    public static final int BUBBLE_CF_CHARACTER = 3;

    /**
     * Returns the identification of the supported application types.
     */
    public String[] getApplicationTypes();

    /**
     * Creates the GUI of the application.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext context);

    /**
     * Creates a specific GUI character of the application.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext context, int character);

    /**
     * Notifies the factory that an application service has been created.
     */
    public void applicationServiceCreated(ApplicationContext context);

    /**
     * Notifies the factoy that an application service is being deleted.
     */
    public void applicationServiceDeleting(ApplicationContext context);
}
