/*
 * Shows the current account's e-mail messages in a sortable three-column list. A breadcrumb header
 * switches between an accounts overview and one account's messages. Highlighting a message row
 * runs showEmailDialog: it copies the message fields, marks the message read through the
 * application, and then, on the Qt thread, refreshes the row, can scroll to it, and fills the
 * shared EMailDialog. The message body is cleared after every attempt. closeDialogs only hides the
 * dialog, while deactivate destroys it so the next getEMailDialog builds a new one.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailAccount;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.email.EMailMessage;
import com.zennotec.cp.app.email.LocalizationConstants;
import com.zennotec.cp.app.gui.additional.browser.BreadCrumb;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.mailclient.Attachment;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QPixmap;

import java.util.Comparator;

public class EMailPanel extends KControlPanel implements LocalizationConstants, KListActionListener {
	/**
	 * The first frame of a skin image, used as the icon of the refresh button in the email list
	 * header.
	 */
	public final QPixmap REFRESH_ICON = KSkinManager.getImage("08", "050").getFrame(0);

	private static final boolean SHOW_ACCOUNTS = false;
	/**
	 * Vertical offset of the breadcrumb header; the accounts list starts below this offset plus
	 * the header height.
	 */
	private final int FUNCTION_LINE_HEIGHT = 1;

	private KList accountsList;
	KList emailsList;
	private BreadCrumb pathHeader;

	// Model
	EMailApplication application;

	// GUI
	private ApplicationContext applicationContext;
	private EMailApplicationGUI applicationGui;
	private ApplicationLocalizer localizer;

	/**
	 * Root breadcrumb item; accountItem is its only sub-item and holds the account whose messages
	 * are shown.
	 */
	private BreadCrumbItem overviewItem;
	private BreadCrumbItem accountItem;

	private EMailDialog eMailDialog;

	// ------------------------CONSTRUCTOR AND INITIALIZATION----------------
	public EMailPanel(ApplicationContext ctx, ApplicationService app, EMailApplicationGUI gui, QSizeF parentSize) {
		super("EMailPanel");

		application = (EMailApplication) app;
		applicationContext = ctx;
		applicationGui = gui;
		localizer = app.getLocalizer();

		// header
		overviewItem = new BreadCrumbItem(localizer.getLocalizedProperty("Email.Button.Overview"), null);
		// Created without a label; its account is filled in by showEmails before it is appended to
		// the header.
		accountItem = new BreadCrumbItem(null, overviewItem);
		overviewItem.setSubItems(new BreadCrumbItem[] { accountItem });

		pathHeader = new BreadCrumb();
		pathHeader.setLocation(0, FUNCTION_LINE_HEIGHT);
		pathHeader.setWidth(parentSize.width());
		pathHeader.setKChangeListener(new KChangeListener() {

			public void stateChanged(KChangeEvent event) {
				// The source is the breadcrumb item that was chosen, and comparing it by identity
				// with the two items picks the view to show.
				BreadCrumbItem currentPath = (BreadCrumbItem) event.getSource();
				if (overviewItem == currentPath) {
					showAccounts();
				} else if (accountItem == currentPath) {
					showEmails(accountItem.getAccount());
				}
			}
		});

		pathHeader.appendPathElement(overviewItem);
		// The header is added hidden, so the email list, placed at y 0, covers the whole panel.
		pathHeader.setVisible(false);
		add(pathHeader);

		createEmailsList(parentSize);
	}

	// ----------------------------- PUBLIC METHODS ---------------------------
	public KList getEmailsList() {
		return emailsList;
	}

	public void initEmailsList(EMailMessage[] emails) {
		// Hides any open message dialog so it does not stay on screen over a replaced list.
		closeDialogs();
		emailsList.setElements(emails);
		emailsList.resize(true);
		// Column 2 is the date column built in createEmailsList, so new content is ordered by
		// message time with direction -1.
		emailsList.setSortedColumn(
				2,
				-1);
	}

	EMailDialog getEMailDialog() {
		// Created lazily on first use and reused until deactivate sets it back to null.
		if (eMailDialog == null) {
			eMailDialog = new EMailDialog((ApplicationService) application, applicationGui);
		}
		return eMailDialog;
	}

	// ------------------------- GUI ---------------------------------
	void showAccounts() {
		emailsList.setVisible(false);
		// accountsList exists only after createAccountsList has run; while it is null this method
		// only hides the email list.
		if (accountsList != null) {
			accountsList.setElements(application.getAccounts());
			accountsList.setVisible(true);
			EMailAccount currentAccount = application.getCurrentAccount();
			if (currentAccount != null) {
				int rowIndex = accountsList.getElementIndex(currentAccount);
				// -1 means the current account is not among the listed accounts, so no row is
				// selected.
				if (rowIndex != -1) {
					accountsList.setSelectedRow(rowIndex);
				}
			}
		}
	}

	void showEmails(EMailAccount account) {
		accountItem.setAccount(account);

		// The account crumb is appended only when leaving a visible accounts list, so returning
		// through the breadcrumb does not append it a second time.
		if (accountsList != null && accountsList.isVisible()) {
			pathHeader.appendPathElement(accountItem);
			accountsList.setVisible(false);
		}

		// Asks the application to reload its messages before reading them, so the list shows the
		// updated set.
		application.updateEMailList();
		emailsList.setElements(application.getMessages());
		emailsList.setVisible(true);
	}

	private void createEmailsList(QSizeF parentSize) {
		EMailListRenderer renderer = new EMailListRenderer();

		KListColumn[] columns = new KListColumn[3];

		columns[0] = new KListColumn(localizer.getLocalizedProperty("Email.Header.Sender"), 110);
		columns[0].setMinWidth(100);
		columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		columns[0].setSorter(new Comparator() {
			public int compare(Object o1, Object o2) {
				// Plain String ordering, which compares characters by code and so is
				// case-sensitive.
				return (((EMailMessage) o1).getSender()).compareTo(((EMailMessage) o2).getSender());
			}
		});
		columns[1] = new KListColumn(localizer.getLocalizedProperty("Email.Header.Subject"), 150);
		columns[1].setMinWidth(100);
		columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		columns[1].setSorter(new Comparator() {
			public int compare(Object o1, Object o2) {
				return (((EMailMessage) o1).getSubject()).compareTo(((EMailMessage) o2).getSubject());
			}
		});
		columns[2] = new KListColumn(localizer.getLocalizedProperty("Email.Header.Date"), 50);
		columns[2].setMinWidth(50);
		columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		columns[2].setSorter(new Comparator() {
			public int compare(Object o1, Object o2) {
				long t1 = ((EMailMessage) o1).getTime();
				long t2 = ((EMailMessage) o2).getTime();

				// A three-way comparison, because casting t1 - t2 to int could change the sign for
				// times far apart.
				return t1 < t2 ? -1 : t1 > t2 ? 1 : 0;
			}
		});

		emailsList = new KList(columns, renderer, true);
		final double emailsListY = 0;
		// With a y of 0 the list takes the full parent height, for example 300 high in a 300-high
		// parent.
		emailsList.setBounds(0, emailsListY, parentSize.width(), parentSize.height() - emailsListY);

		emailsList.addKListActionListener(this);

		KPushButton refreshButton = new KPushButton(REFRESH_ICON, false);
		refreshButton.addKActionListener(new KActionAdapter() {
			// Short and long presses both refresh the list.
			public void releasedLong(KAction action) {
				refreshList();
			};

			public void releasedShort(KAction action) {
				refreshList();
			};
		});
		emailsList.setHeaderButtons(new KPushButton[] { refreshButton });

		add(emailsList);
	}

	protected void refreshList() {
		// Only asks the application to update; emailsList itself is not changed here.
		application.updateEMailList();
	}

	private void createAccountsList(QSizeF parentSize) {
		KListColumn column = new KListColumn(localizer.getLocalizedProperty("Email.Header.Account"));
		column.setMinWidth(200);
		column.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		column.setSorter(new Comparator() {
			public int compare(Object o1, Object o2) {
				// Accounts are sorted by their account_name field in String order.
				return (((EMailAccount) o1).account_name).compareTo(((EMailAccount) o2).account_name);
			}
		});

		accountsList = new KList(new KListColumn[] { column }, new AccountsListRenderer(), true);
		// Placed below the header, and its height is shortened by the same amount so it ends at
		// the parent's bottom; with a header 40 high and a parent 300 high it sits at y 41 and is
		// 259 high.
		accountsList.setBounds(0, FUNCTION_LINE_HEIGHT + pathHeader.getHeight(), parentSize.width(), parentSize
				.height()
				- (FUNCTION_LINE_HEIGHT + pathHeader.getHeight()));
		accountsList.addKListActionListener(this);
		add(accountsList);
	}

	public void setEMails(EMailMessage[] eMailMessages) {
		emailsList.setElements(eMailMessages);
	}

	public void setAccounts(EMailAccount[] eMailAccounts) {
		accountsList.setElements(eMailAccounts);
	}

	/**
	 * With inOwnJob the job runs under the context's wait dialog; otherwise it runs at once on the
	 * calling thread.
	 */
	public void showEmailDialog(final EMailMessage message, final boolean scrollTo, boolean inOwnJob) {
		InterruptableJob job = new InterruptableJob() {
			public void run() {
				try {
					// store values before the message body is cleared
					boolean isRead = message.isRead();
					String sender = message.getSender();
					String subject = message.getSubject();
					String messageBody = message.getMessageBody();
					String contentType = message.getContentType();

					boolean hasAttachment = message.hasAttachment();
					Attachment[] attachments = message.getAttachments();
					final String date = DateUtils.getDateTimeString(message.getTime()).toString();
					// isRead was copied before this call, so the dialog gets the state the message
					// had before it was opened.
					application.setRead(message);

					// show the dialog on the Qt thread
					QCoreApplication.invokeAndWait(new QTRunnable() {
						public void safeRun() {
							// refresh the message row
							emailsList.updateElement(message);

							// scroll to this email
							if (scrollTo) {
								Object[] messages = emailsList.getElements();
								for (int i = 0; i < messages.length; i++) {
									// Rows are matched by message id, not by object identity.
									if (message.getMessageId().equals(((EMailMessage) messages[i]).getMessageId())) {
										emailsList.setSelectedRow(emailsList.getSelectedIndex());
										int scrollToIndex = emailsList.setSelectedRow(messages[i]);

										// -1 means the message could not be selected, so the list
										// is not scrolled.
										if (scrollToIndex != -1) {
											emailsList.scrollToChild(scrollToIndex);
										}
										break;
									}
								}
							}

							EMailDialog dialog = getEMailDialog();
							dialog.setReturnEmailAddress(message.getReturnEmailAddress());
							dialog.initDialog(isRead, sender, subject, messageBody, contentType, hasAttachment,
									attachments, application.getCurrentAccount(), date);
							dialog.showDialog(false, true);
						}

					});

				} catch (Throwable e) {
					Logger.error("Can't show message.", e);
					QCoreApplication.invokeAndWait(new QTRunnable() {
						public void safeRun() {
							// clean up the dialogs so another message can be opened
							closeDialogs();
						}
					});
				} finally {
					message.clearMessageBody();
				}
			}

			// Empty, so interrupting the job has no effect.
			public void interrupt() {
			};
		};
		if (inOwnJob) {
			applicationContext.jobWaitDialog(job, 0, "Open E-Mail",
					"E-Mail is loading...", emailsList);
		} else {
			job.run();
		}
	}

	/**
	 * A highlighted account switches to that account's messages; a highlighted message opens in
	 * its own job without scrolling.
	 */
	public void highlightChanged(KList list, int row, Object element) {
		if (list == accountsList) {
			showEmails((EMailAccount) element);
		} else if (list == emailsList) {
			EMailMessage message = (EMailMessage) element;
			showEmailDialog(message, false, true);
		}
	}

	public void selectionChanged(KList source, int row, int column, Object element, boolean value) {
		/* do nothing */
	}

	/**
	 * Destroys the dialog and drops it, so getEMailDialog creates a new one next time.
	 */
	public void deactivate() {
		if (eMailDialog != null) {
			eMailDialog.destroy();
			eMailDialog = null;
		}
	}

	public void closeDialogs() {
		if (eMailDialog != null) {
			eMailDialog.hideDialog();
		}
	}

	/**
	 * Drops the dialog reference after the superclass release; unlike deactivate, it does not call
	 * destroy.
	 */
	protected void release() {
		super.release();
		eMailDialog = null;
	}
}
