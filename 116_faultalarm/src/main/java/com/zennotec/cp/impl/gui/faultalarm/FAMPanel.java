/*
 * Shows fault and alarm messages in a sortable list, with a side column of swap buttons that
 * switches between latest messages, old messages and a settings list of the application's
 * channels. An edit button toggles a mode that widens the list, shows a hidden fifth column and a
 * second header, and collects messages in two pending lists that the accept button commits through
 * the application. Incoming updates go through refreshMessages, whose choice of target view
 * depends on the selected swap button, the visibility of the settings list and
 * isOpenedOldMessages. The settings list is created on first open and filled by a job that hands
 * its results to the Qt GUI thread through invokeAndWait.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMChannel;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.faultalarm.LocalizationConstants;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KSwapControl;
import com.zennotec.cp.app.gui.additional.KSwapControlItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FAMPanel extends KPanel implements LocalizationConstants {
    /**
     * The edit button shows frame 0 of EDIT_ICON outside edit mode and frame 0 of BACK_ICON inside
     * it.
     */
    final KMultipartImage EDIT_ICON = KSkinManager.getImage("08","006");
    final KMultipartImage BACK_ICON = KSkinManager.getImage("08","005");
    /**
     * Only the accept button uses this image, first its frame 2 and then the whole multipart image
     * as its icon.
     */
    private final KMultipartImage ACCEPT_ICON = KSkinManager.getImage("08","002");

    /**
     * Used only to run the settings-loading job behind a wait dialog.
     */
    private ApplicationContext ctx;

    FAMApplication app;
    ApplicationLocalizer localizer;
    KList messagesList;
    /**
     * Full panel size: lists get its full width in edit mode and a narrower width otherwise,
     * always with its full height.
     */
    private QSizeF panelSize;
    private KSwapControlItem newMessagesBtn, oldMessagesBtn;
    private KSwapControlItem settingsBtn;
    KList settingsList;

    /**
     * Localized level labels, loaded on the first openSettings call before the settings job reads
     * them.
     */
    String textAlarm;
    String textNote;
    String textWarning;

    KPushButton editBtn;
    KPushButton acceptBtn;
    /**
     * True while edit mode is on; it also forces setMessages to merge into the list instead of
     * replacing it.
     */
    boolean editBtnToggled;
    private MessagesListRenderer messagesListRenderer;
    /**
     * Pending acknowledge and delete marks, cleared on every edit toggle and after
     * acceptEditMessages commits them.
     */
    List aknowledgedMessages, deletedMessages;
    /**
     * Records which message view is open so that leaving edit mode reloads that same view.
     */
    boolean isOpenedOldMessages;

    private KSwapControl buttonsPanel;

    /**
     * messagesList must exist before createButtons, because the swap button listeners refresh it.
     */
    public FAMPanel(ApplicationContext ctx, ApplicationService appService, QSizeF size) {
        super("EMailPanel");

        this.ctx = ctx;

        app = (FAMApplication)appService;
        localizer = appService.getLocalizer();
        panelSize = size;

        aknowledgedMessages = new ArrayList();
        deletedMessages = new ArrayList();

        createMessagesList();
        createButtons();
    }

    private void createMessagesList() {
        messagesListRenderer = new MessagesListRenderer(localizer, app, this);

        // Five columns: column 3 has no sorter, and column 4 has an empty header and stays hidden
        // except in edit mode.
        KListColumn[] columns = new KListColumn[5];
        columns[0] = new KListColumn(localizer.getLocalizedProperty("Overview.Header.LatestMsgs"), 300);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[0].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((FAMMessage)o1).getMessageText().compareTo(
                        ((FAMMessage)o2).getMessageText());
            }
        });

        columns[1] = new KListColumn(localizer.getLocalizedProperty("Overview.Header.State"), 120);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[1].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                // Messages with equal isCurrent compare as equal, and current messages sort
                // before non-current ones.
                boolean t1 = ((FAMMessage)o1).isCurrent();
                boolean t2 = ((FAMMessage)o2).isCurrent();
                return (t1 == t2 ? 0 : (t1 ? -1 : 1));
            }
        });

        columns[2] = new KListColumn(localizer.getLocalizedProperty("Overview.Header.Date"), 130);
        columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[2].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                long t1 = ((FAMMessage)o1).getCauseTime();
                long t2 = ((FAMMessage)o2).getCauseTime();
                // Compares with explicit tests, giving -1, 0 or 1; cause times 1000 and 2000 give
                // -1.
                return (t1 < t2 ? -1 : (t1 > t2 ? 1 : 0));
            }
        });

        columns[3] = new KListColumn(localizer.getLocalizedProperty("Overview.Header.Acknowledged"), 100);
        columns[3].setVisibleSeparator(false);
        columns[3].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        columns[4] = new KListColumn("", 60);
        columns[4].setVisible(false);

        messagesList = new KList(columns, messagesListRenderer, true);
        // Narrower width from GUIConstants, the same width showEditOptions restores when edit mode
        // ends.
        QSizeF shrinkedSize = GUIConstants.getCellSize(GUIConstants.getLastCellRow()+1,
                GUIConstants.getLastCellColumn());
        messagesList.setBounds(0, 0, shrinkedSize.width(), panelSize.height());

        // Long and short releases both toggle edit mode.
        editBtn = new KPushButton((String)null, EDIT_ICON.getFrame(0), false);
        ((KActionComponent)editBtn).addKActionListener(new KActionAdapter() {
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void releasedShort(KAction action) {
                editBtnToggled = !editBtnToggled;

                // Entering edit mode starts with no marks, and leaving it without accepting
                // discards them.
                aknowledgedMessages.clear();
                deletedMessages.clear();
                if (editBtnToggled) {
                    // Accept stays disabled until setAcceptEnabled turns it on.
                    acceptBtn.setEnabled(false);
                    messagesList.setHeaderButtons(new KPushButton[]{editBtn, acceptBtn});
                    editBtn.setBackgroundBrush(messagesList.getColumn(0).getPressedBackgroundBrush());
                }
                else {
                    messagesList.setHeaderButtons(new KPushButton[]{editBtn});
                    // editBtnToggled is already false here and isInit is true, so setMessages
                    // replaces the whole list and any rows hidden by marks come back.
                    if (isOpenedOldMessages) {
                        refreshOldMessages(app.getOldMessages());
                    }
                    else {
                        refreshMessages(app.getMessages(), false, true);
                    }
                    editBtn.setBackgroundBrush(null);
                }
                editBtn.setIcon(editBtnToggled ? BACK_ICON.getFrame(0) : EDIT_ICON.getFrame(0));
                showEditOptions(editBtnToggled);
            }
        });

        // Disabled until a message is marked; the header only gains this button while edit mode is
        // on.
        acceptBtn = new KPushButton((String)null, ACCEPT_ICON.getFrame(2), false);
        acceptBtn.setEnabled(false);
        acceptBtn.setIcon(ACCEPT_ICON);
        ((KActionComponent)acceptBtn).addKActionListener(new KActionAdapter() {
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void releasedShort(KAction action) {
                // Commits the marks and then leaves edit mode; unlike the edit button, this path
                // does not reload the list.
                acceptEditMessages();
                messagesList.setHeaderButtons(new KPushButton[]{editBtn});
                editBtnToggled = false;
                editBtn.setBackgroundBrush(null);
                editBtn.setIcon(EDIT_ICON.getFrame(0));

                showEditOptions(false);
            }
        });

        messagesList.setHeaderButtons(new KPushButton[]{editBtn});
        messagesList.setSecondHeaderVisible(false);
        add(messagesList);
    }

    /**
     * Enabling accept also moves the pressed-look background from the edit button to the accept
     * button.
     */
    void setAcceptEnabled(boolean enabled) {
        acceptBtn.setEnabled(enabled);
        acceptBtn.setBackgroundBrush(messagesList.getColumn(0).getPressedBackgroundBrush());
        editBtn.setBackgroundBrush(null);
    }

    /**
     * All acknowledgements are applied before any deletion, and each list is cleared after its
     * loop.
     */
    void acceptEditMessages() {
        for (int i=0; i<aknowledgedMessages.size(); i++) {
            ((FAMMessage)aknowledgedMessages.get(i)).acknowledge();
        }
        aknowledgedMessages.clear();
        for (int i=0; i<deletedMessages.size(); i++) {
            app.delete((FAMMessage)deletedMessages.get(i));
        }
        deletedMessages.clear();
    }

    /**
     * Called once, lazily, from openSettings; rows arrive later from the loading job.
     */
    private void createSettingsList() {
        SettingsListRenderer renderer = new SettingsListRenderer();

        KListColumn[] columns = new KListColumn[5];
        columns[0] = new KListColumn(localizer.getLocalizedProperty("Settings.Header.Sensor"), 350);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        columns[0].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((SettingsEntry)o1).getSensor().compareTo(
                        ((SettingsEntry)o2).getSensor());
            }
        });

        columns[1] = new KListColumn(localizer.getLocalizedProperty("Settings.Header.Level"), 100);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        // Sorts by the localized level text, so the order follows the label strings and not the
        // channel type numbers.
        columns[1].setSorter(new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((SettingsEntry)o1).getType().compareTo(
                        ((SettingsEntry)o2).getType());
            }
        });

        // Columns 2 to 4 have no sorter.
        columns[2] = new KListColumn(localizer.getLocalizedProperty("Settings.Header.Display"), 80);
        columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        columns[3] = new KListColumn(localizer.getLocalizedProperty("Settings.Header.Scene"), 80);
        columns[3].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        columns[4] = new KListColumn(localizer.getLocalizedProperty("Settings.Header.Email"), 90);
        columns[4].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        settingsList = new KList(columns, renderer, true);
        QSizeF shrinkedSize = GUIConstants.getCellSize(GUIConstants.getLastCellRow()+1,
                GUIConstants.getLastCellColumn());
        settingsList.setBounds(0, 0, shrinkedSize.width(), panelSize.height());
        add(settingsList);
    }

    private void createButtons() {
        // Items are added as latest (0), old (1) and settings (2); setSelected elsewhere relies on
        // these indices.
        buttonsPanel = new KSwapControl();
        buttonsPanel.setLocation(GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn()));
        add(buttonsPanel);

        newMessagesBtn = new KSwapControlItem(localizer.getLocalizedProperty("Overview.Header.LatestMsgs"));
        ((KActionComponent)newMessagesBtn).addKActionListener(new KActionAdapter() {
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void releasedShort(KAction action) {
                refreshMessages(app.getMessages(), false, true);
            }
        });
        buttonsPanel.add(newMessagesBtn);

        oldMessagesBtn = new KSwapControlItem(localizer.getLocalizedProperty("Overview.Header.OldMsgs"));
        ((KActionComponent)oldMessagesBtn).addKActionListener(new KActionAdapter() {
            public void releasedLong(KAction action) {
                releasedShort(action);
            }

            public void releasedShort(KAction action) {
                refreshOldMessages(app.getOldMessages());
            }
        });
        buttonsPanel.add(oldMessagesBtn);

        // Both releases open the settings view.
        settingsBtn = new KSwapControlItem(localizer.getLocalizedProperty("Title.Settings"));
        ((KActionComponent)settingsBtn).addKActionListener(new KActionAdapter() {
            public void releasedLong(KAction action) {
                openSettings();
            }

            public void releasedShort(KAction action) {
                openSettings();
            }
        });
        buttonsPanel.add(settingsBtn);
    }

    /**
     * Selects the settings item, shows the settings list, hides the messages list, and reloads the
     * rows unless the list was already visible.
     */
    void openSettings() {
        buttonsPanel.setSelected(2);

        // Stays false on the first call, because the list is only created then, so a load always
        // follows.
        boolean alreadyShown = false;
        if (settingsList == null) {
            textAlarm = localizer.getLocalizedProperty("Level.Alarm");
            textNote = localizer.getLocalizedProperty("Level.Hint");
            textWarning = localizer.getLocalizedProperty("Level.Fault");
            createSettingsList();
        }
        else {
            alreadyShown = settingsList.isVisible();
            settingsList.setVisible(true);
        }
        messagesList.setVisible(false);

        // A repeated press while settings are already on screen skips the reload.
        if (alreadyShown) return;

        // Builds one SettingsEntry per channel and then sets and sorts the rows on the GUI thread,
        // waiting there until done.
        InterruptableJob emailsListJob = new InterruptableJob() {
            public void run() {
                FAMChannel[] data = app.getChannels();
                final SettingsEntry[] settingsEntries = new SettingsEntry[data.length];
                for (int d=0; d<data.length; d++) {
                    String name = localizer.getLocalizedConfigProperty(
                            data[d].getName(), "Default.Text", "<Text>");
                    String level;
                    // Type 0 gives the alarm label, 2 the Level.Fault label, and any other value,
                    // 1 included, the Level.Hint label.
                    switch (data[d].getType()) {
                        case 0:
                            level = textAlarm;
                            break;
                        case 2:
                            level = textWarning;
                            break;
                        default:
                            level = textNote;
                    }
                    settingsEntries[d] = new SettingsEntry(name, level, data[d]);
                }
                QCoreApplication.invokeAndWait(new QTRunnable() {
                    public void safeRun() {
                        settingsList.setElements(settingsEntries);
                        // Sorts by the sensor column.
                        settingsList.setSortedColumn(0, 1);
                    }
                });
            }

            public void interrupt() {
                // Do nothing, the job cannot be interrupted
            }
        };
        ctx.jobWaitDialog(
                emailsListJob, 0, "Open FAM Settings List", "FAM Settings list is loading...", messagesList);
    }

    /**
     * In edit mode the messages list, and the settings list if it exists, span the full panel
     * width and the button column is hidden; the other branch restores the narrow layout.
     */
    void showEditOptions(boolean openOptions) {
        if (openOptions) {
            messagesList.setWidth(panelSize.width());
            messagesList.setSecondHeaderVisible(true);
            messagesList.getColumn(4).setVisible(true);
            // Repaints so rows pick up the column 4 visibility change.
            messagesList.repaintElements();
            if (settingsList != null) settingsList.setWidth(panelSize.width());
            buttonsPanel.setVisible(false);
        }
        else {
            buttonsPanel.setVisible(true);
            QSizeF shrinkedSize = GUIConstants.getCellSize(GUIConstants.getLastCellRow()+1,
                    GUIConstants.getLastCellColumn());

            messagesList.setSecondHeaderVisible(false);
            messagesList.getColumn(4).setVisible(false);
            messagesList.setWidth(shrinkedSize.width());
            messagesList.repaintElements();
            if (settingsList != null) settingsList.setWidth(shrinkedSize.width());
        }
    }

    /**
     * External update path: ifEventSkipRefreshList is true, so the current view decides what is
     * refreshed.
     */
    public void refreshMessages(Vector messages, boolean isInit) {
        refreshMessages(messages, true, isInit);
    }

    /**
     * Three outcomes when ifEventSkipRefreshList is true: nothing if settings are showing, a
     * reload of old messages if that tab is selected, otherwise the latest view.
     */
    void refreshMessages(Vector messages, boolean ifEventSkipRefreshList, boolean isInit) {
        if (ifEventSkipRefreshList && !messagesList.isVisible() && settingsList != null && settingsList.isVisible()) {
            return;
        }

        Object selected = messagesList.getSelectedElement();

        // On this path the passed messages are ignored and old messages are fetched again, with
        // the earlier selection restored.
        if (ifEventSkipRefreshList && oldMessagesBtn.equals(buttonsPanel.getSelected())) {
            refreshOldMessages(app.getOldMessages());
            if (selected != null) {
                messagesList.setSelectedRow(selected);
            }
            return;
        }

        buttonsPanel.setSelected(0);
        messagesList.getColumn(0).setText(
                localizer.getLocalizedProperty("Overview.Header.LatestMsgs"));
        if (settingsList != null) {
            settingsList.setVisible(false);
        }

        // Reset before setMessages so that a later edit toggle returns to the latest view.
        isOpenedOldMessages = false;
        // hasNotCurrentMessages is set only in the merge path of setMessages; a full replace
        // leaves it false.
        boolean hasNotCurrentMessages = setMessages(messages, isInit);

        messagesListRenderer.setEnabledSecondHeader(!messages.isEmpty(), hasNotCurrentMessages);

        messagesList.setVisible(true);
    }

    /**
     * isInit is always true here, so the list is replaced unless edit mode is on.
     */
    void refreshOldMessages(Vector messages) {
        buttonsPanel.setSelected(1);
        messagesList.getColumn(0).setText(
                localizer.getLocalizedProperty("Overview.Header.OldMsgs"));

        if (settingsList != null) {
            settingsList.setVisible(false);
        }

        isOpenedOldMessages = true;
        boolean hasNotCurrentMessages = setMessages(messages, true);

        messagesListRenderer.setEnabledSecondHeader(!messages.isEmpty(), hasNotCurrentMessages);

        messagesList.setVisible(true);
    }

    /**
     * Either merges messages into the list (edit mode or not init) or replaces the elements, then
     * sorts by date and restores the selection.
     */
    boolean setMessages(Vector messages, boolean isInit) {
        // Painting stays off during the bulk changes; the finally block turns it back on and
        // repaints even if an exception is thrown.
        KComponent.forceNoPaint(true);
        boolean hasNotCurrent = false;
        try {
            Object selected = messagesList.getSelectedElement();

            if (editBtnToggled || !isInit) {
                // Messages found in the vector are taken out of elements, so what remains
                // afterwards is removed from the list; with rows A,B and vector B,C, C is added, B
                // is updated and A is removed.
                List elements = messagesList.getElementsList();
                for (int i=0; i<messages.size(); i++) {
                    FAMMessage message = (FAMMessage)messages.get(i);
                    int index = messagesList.getElementIndex(message);
                    if (index == -1) {
                        // A message marked for deletion is not added back while its mark is
                        // pending.
                        if (!deletedMessages.contains(message)) {
                            messagesList.addElement(message);
                            if (!message.isCurrent()) hasNotCurrent = true;
                        }
                    }
                    else {
                        elements.remove(message);
                        messagesList.updateElement(message);
                        if (!message.isCurrent()) hasNotCurrent = true;
                    }
                }
                for (int i=0; i<elements.size(); i++) {
                    messagesList.removeElement(elements.get(i));
                }
            }
            else {
                messagesList.setElements(
                        (FAMMessage[]) messages.toArray(new FAMMessage[messages.size()]));
            }
            // Re-sorts after each update, since added and updated rows may be out of date order.
            messagesList.setSortedColumn(2, -1); // sort by messages date

            // Restores the selection captured before the list changed.
            if (selected != null) {
                messagesList.setSelectedRow(selected);
            }
        }
        finally {
            KComponent.forceNoPaint(false);
            messagesList.repaint();
        }

        return hasNotCurrent;
    }

    public void setSelectedMessage(FAMMessage message) {
        messagesList.setSelectedRow(message);
    }

}
