package com.zennotec.cp.impl.gui.stimer.panels;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.stimer.ShortTimerService;

/**
 * The short timer page.
 * <p>
 * This container panel handles switching between the list of timers (the "main panel"), and the
 * list of scenes (the "scenes panel").
 */
public class ShortTimerView extends KPanel
    {

    private static final String STIMER_TITLE = "TITLE";
    private static final String SCENES_TITLE = "Header.Scenes";

    final String timersTitle;
    final String scenesTitle;

    /**
     * The main panel - timers view.
     */
    TimersPanel mainPanel;

    /**
     * The scenes panel - scenes view.
     */
    ScenesPanel scenesPanel;

    /**
     * The title of the page. The scenes title is appended while the scenes panel is in view.
     */
    KPageTitle title;

    /**
     * Constructs the short timer view UI.
     *
     * @param shortTimerService
     *            the service.
     * @param localizer
     *            the localizer for this program.
     */
    public ShortTimerView(ShortTimerService shortTimerService, ApplicationLocalizer localizer)
        {
        super("ShortTimerView");

        setSize(GUIConstants.getApplicationPageSize());

        // Both titles are resolved once; a later change of language is not applied to this view.
        timersTitle = localizer.getLocalizedProperty(STIMER_TITLE);
        scenesTitle = localizer.getLocalizedProperty(SCENES_TITLE);

        // Title that reflects the content pane displayed
        title = new KPageTitle(timersTitle);
        add(title);

        scenesPanel = new ScenesPanel(shortTimerService, localizer);
        // Both panels sit just below the title and overlap, so only one may be visible at a time.
        scenesPanel.setPosition(0.0, GUIConstants.getPageTitleSize().height());
        // Hiding the panel also resets its OK and Back button state through
        // ScenesPanel.setVisible.
        scenesPanel.setVisible(false);
        // Added after construction, so this listener runs after the panel's own save and reset
        // listeners when they are called in order.
        addScenesPanelButtonListener();
        add(scenesPanel);

        mainPanel = new TimersPanel(shortTimerService, localizer);
        mainPanel.setPosition(0.0, GUIConstants.getPageTitleSize().height());

        addMainPanelButtonListener();
        add(mainPanel);
        }

    /**
     * Release allocated resources.
     */
    protected void release()
        {
        mainPanel = null;
        scenesPanel = null;
        title = null;

        super.release();
        }

    /**
     * Adds a listener to the Scenes panel buttons in order to return to the main short timer
     * panel.
     */
    private void addScenesPanelButtonListener()
        {
        scenesPanel.addButtonsListener(
                new KActionAdapter()
                    {
                    public void releasedShort(KAction action)
                        {
                        scenesPanel.setVisible(false);
                        mainPanel.setVisible(true);
                        // setText replaces the appended scenes title and restores the plain timers
                        // title.
                        title.setText(timersTitle);
                        }

                    public void releasedLong(KAction action)
                        {
                        releasedShort(action);
                        }
                });
        }

    /**
     * Adds a listener to the button on the main short timer panel in order to go to the Scenes
     * panel.
     */
    private void addMainPanelButtonListener()
        {
        mainPanel.addButtonListener(
                new KActionAdapter()
                    {
                    public void releasedShort(KAction action)
                        {
                        mainPanel.setVisible(false);
                        scenesPanel.setVisible(true);
                        // Appends instead of replacing; leaving through OK or Back restores the
                        // title with setText, so the scenes title is not added twice.
                        title.appendTitle(scenesTitle);
                        }

                    public void releasedLong(KAction action)
                        {
                        releasedShort(action);
                        }
                });
        }

    }
