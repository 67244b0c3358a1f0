/*
 * Shows a single e-mail in a dialog: a read/unread status icon, the sender, the subject, and a
 * scrollable body followed by one row per attachment. The layout is worked out once from the
 * screen-size offsets and skin metrics in initCustomContentUI. initDialog with message data then
 * refills those widgets each time a message is opened. Three buttons sit below the content: voice
 * reply, image reply and OK. Both reply buttons hand the stored return address and subject to the
 * GUI and hide the dialog; OK only hides it.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailAccount;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zalnoren.mbs.services.mailclient.Attachment;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QGraphicsTextItem;
import com.trolltech.qt.gui.QPixmap;

public class EMailDialog extends CustomBaseDialog
{

	/**
	 * Both sizes depend on the same is9Inch check as the offsets set in the constructor, so the
	 * smaller and larger layouts stay consistent.
	 */
	private final int DIALOG_WIDTH = KUtils.is9Inch() ? 630 : 880;
	private final int DIALOG_HEIGHT = KUtils.is9Inch() ? 370 : 525;

	private final QSizeF DIALOG_SIZE = new QSizeF(DIALOG_WIDTH, DIALOG_HEIGHT);

	/**
	 * Frames of this image are chosen by read state in initDialog: frame 2 when read, frame 1 when
	 * unread.
	 */
	private KMultipartImage STATUS_ICON = KSkinManager.getImage("08", "023");
	private QPixmap ATTACH_ICON = KSkinManager.getImage("08", "054").getFrame(1);
	private KMultipartImage VOICE_MSG_ICON = KSkinManager.getImage("11", "105");
	private KMultipartImage IMAGE_MSG_ICON = KSkinManager.getImage("11", "106");

	private QFont NAME_FONT = KSkinManager.getFont("Navbar", "Selected Font");
	private QFont SUBJECT_FONT = KSkinManager.getFont("Navbar", "Selected Font");
	private QFont MESSAGE_FONT = KSkinManager.getFont("Navbar", "Font");

	private final QFontMetrics NAME_FONT_METRICS = new QFontMetrics(NAME_FONT);
	private final QFontMetrics SUBJECT_FONT_METRICS = new QFontMetrics(SUBJECT_FONT);

	/**
	 * These rectangles are null until initCustomContentUI runs; initDialog and
	 * createAttachmentWidget read MESSAGE_BOUNDS and ATTACHMENTS_BOUNDS.
	 */
	private QRectF ICON_BOUNDS;
	private QRectF NAME_BOUNDS;
	private QRectF SUBJECT_BOUNDS;
	private QRectF SCROLL_BOUNDS;

	private QRectF MESSAGE_BOUNDS;
	private QRectF ATTACHMENTS_BOUNDS;

    private ApplicationService app;
	EMailApplicationGUI gui;
	private KLabel iconLabel;
	private KLabel nameLabel;
	private KLabel subjectLabel;

	private KScrollPanel scrollPanel;
	private QGraphicsTextItem messageLabel;
	private KPanel messagePanel;

    private final double iconXOffset;
	private final double iconYOffset;

	private final double nameXOffset;
	private final double nameYOffset;

	private final double subjectXOffset;
	private final double subjectYOffset;

	private final double scrollXOffset;
	private final double scrollYOffset;

	private final double attachXOffset;
	private final double attachYOffset;


	/**
	 * Set true in showDialog and false in hideDialog; nothing else changes it.
	 */
	private boolean isShown;
	private String returnEmailAddress;
	private String subject;

	protected EMailDialog(ApplicationService app, EMailApplicationGUI gui)
	{
		super("E-Mail Dialog");
		this.app = app;
		this.gui = gui;

		// Each final offset must be assigned on both branches, because Java requires definite
		// assignment of final fields before the constructor ends.
		if (KUtils.is9Inch())
		{
			iconXOffset = 25.0;
			iconYOffset = 20.0;

			nameXOffset = 20.0;
			nameYOffset = 10.0;

			subjectXOffset = 20.0;
			subjectYOffset = 10.0;

			attachXOffset = 15.0;
			attachYOffset = 10.0;

			scrollXOffset = 15.0;
			scrollYOffset = 10.0;
		}
		else
		{
			iconXOffset = 30.0;
			iconYOffset = 30.0;

			nameXOffset = 15.0;
			nameYOffset = 30.0;

			subjectXOffset = 15.0;
			subjectYOffset = 15.0;

			attachXOffset = 20.0;
			attachYOffset = 15.0;

			scrollXOffset = 15.0;
			scrollYOffset = 15.0;
		}
		initDialog();
		setLocation(getDialogPosition());
	}

	protected QSizeF getDialogSize()
	{
		return DIALOG_SIZE;
	}

	protected int getButtonsCount()
	{
		return 3;
	}

	/**
	 * Only button 2 gets a text label; buttons 0 and 1 show only the icons from getButtonIcon.
	 */
	protected String getButtonText(int buttonNumber)
	{
		return buttonNumber == 2 ? app.getLocalizer().getLocalizedProperty("Email.Button.OK") : null;
	}

	protected KMultipartImage getButtonIcon(int buttonNumber)
	{
		if (buttonNumber == 0)
		{
			return VOICE_MSG_ICON;
		}
		else if (buttonNumber == 1)
		{
			return IMAGE_MSG_ICON;
		}
		return null;
	}

	protected void initCustomContentUI(KPanel parent)
	{
		ICON_BOUNDS = new QRectF(iconXOffset, iconYOffset, STATUS_ICON.getWidth(), STATUS_ICON.getHeight());

		// Leaves nameXOffset as a right margin. For example, on 9-inch with a 600-wide panel and a
		// 50-wide icon: icon right = 75, name x = 95, width = 600 - 95 - 20 = 485.
		double nameBoundsWidth = mainAreaPanel.getWidth() - (ICON_BOUNDS.right() + nameXOffset) - nameXOffset;
		// The extra pixel on the font height keeps descenders from being clipped by the label
		// bounds.
		NAME_BOUNDS = new QRectF(ICON_BOUNDS.right() + nameXOffset, nameYOffset, nameBoundsWidth, NAME_FONT_METRICS.height() + 1);

		SUBJECT_BOUNDS = new QRectF(ICON_BOUNDS.right() + subjectXOffset, NAME_BOUNDS.bottom() + subjectYOffset, nameBoundsWidth, SUBJECT_FONT_METRICS.height() + 1);

		// Subtracting scrollYOffset twice leaves equal gaps above and below the scroll area.
		SCROLL_BOUNDS = new QRectF(scrollXOffset, SUBJECT_BOUNDS.bottom() + scrollYOffset, mainAreaPanel.getWidth() - 2.0 * scrollXOffset, mainAreaPanel
				.getHeight()
				- SUBJECT_BOUNDS.bottom() - scrollYOffset * 2.0);

		// The message area reserves room at the bottom of the visible scroll area for one
		// attachment row plus its gap.
		MESSAGE_BOUNDS = new QRectF(0, 0, SCROLL_BOUNDS.width(), SCROLL_BOUNDS.height() - (ATTACH_ICON.height() + attachYOffset));
		ATTACHMENTS_BOUNDS = new QRectF(attachXOffset, MESSAGE_BOUNDS.bottom(), SCROLL_BOUNDS.width(), ATTACH_ICON.height());

		iconLabel = new KLabel();
		iconLabel.setBounds(ICON_BOUNDS);
		parent.add(iconLabel);

		nameLabel = new KLabel();
		nameLabel.setBounds(NAME_BOUNDS);
		nameLabel.setFont(NAME_FONT);
		parent.add(nameLabel);

		subjectLabel = new KLabel();
		subjectLabel.setBounds(SUBJECT_BOUNDS);
		subjectLabel.setFont(SUBJECT_FONT);
		parent.add(subjectLabel);

		scrollPanel = new KScrollPanel(2, true);
		scrollPanel.setShowScrollBar(true);
		scrollPanel.setBounds(SCROLL_BOUNDS);
		parent.add(scrollPanel);

		messagePanel = new MessagePanel();
		messagePanel.setBounds(MESSAGE_BOUNDS);
		messagePanel.setPropagateMouseEvents(true);

		// The text item is parented to messagePanel, so it scrolls with that panel; its text width
		// is set to the panel width so long lines wrap instead of widening it.
		messageLabel = new QGraphicsTextItem(messagePanel);
		messageLabel.setAcceptedMouseButtons(new Qt.MouseButtons(Qt.MouseButton.LeftButton.value()));
		messageLabel.setFont(MESSAGE_FONT);
		messageLabel.setDefaultTextColor(KSkinManager.getColor("Defaults", "Foreground"));
		messageLabel.setPos(0, 0);
		messageLabel.setTextWidth(MESSAGE_BOUNDS.width());

		scrollPanel.add(messagePanel);

		// Children 0 (messagePanel) and 1 (this separator) are the fixed entries that initDialog
		// keeps when it clears the attachment rows.
		KLabel separator = new KLabel();
		separator.setHeight(attachYOffset);
		scrollPanel.add(separator);
	}

	protected int getHeaderTitleMaxWidth()
	{
		return HEADER_TITLE_MAX_WIDTH;
	}

	protected boolean hasStatusIcon()
	{
		return true;
	}

	protected KPushButton createDialogButton(String text, KMultipartImage image, boolean isSingleButton, final int buttonIndex, KActionListener listener)
	{
		KPushButton button = super.createDialogButton(text, image, isSingleButton, buttonIndex, listener);

		if (buttonIndex == 0)
		{
			// The service is fetched once, when the button is created, so the enabled state does
			// not follow later changes in availability.
			final ApplicationService messagingService = gui.getVoiceMessagingService();
			button.setEnabled(messagingService != null);
			button.addKActionListener(new KActionAdapter()
			{
				public void releasedShort(KAction action)
				{
					gui.openMessaging(EMailDialog.this.getReturnEmailAddress(), EMailDialog.this.getSubject(), messagingService, false);
					hideDialog();
				}

				public void releasedLong(KAction action)
				{
					// A long press does exactly what a short press does.
					releasedShort(action);
				}
			});
		}
		else if (buttonIndex == 1)
		{
			final ApplicationService messagingService = gui.getImageMessagingService();
			button.setEnabled(messagingService != null);
			button.addKActionListener(new KActionAdapter()
			{
				public void releasedShort(KAction action)
				{
					// The final argument is true here and false for the voice button; it is the
					// only difference between the two handlers.
					gui.openMessaging(EMailDialog.this.getReturnEmailAddress(), EMailDialog.this.getSubject(), messagingService, true);
					hideDialog();
				}

				public void releasedLong(KAction action)
				{
					releasedShort(action);
				}
			});
		}
		else
		{
			button.addKActionListener(new KActionAdapter()
			{
				public void releasedShort(KAction action)
				{
					hideDialog();
				}

				public void releasedLong(KAction action)
				{
					releasedShort(action);
				}
			});
		}

		return button;
	}

	public boolean isShown()
	{
		return isShown;
	}

	public void hideDialog()
	{
		super.hideDialog();

		// The content area stays hidden until initDialog fills it again, so the previous message
		// is not visible while the next one loads.
		mainAreaPanel.setVisible(false);

		isShown = false;
	}

	public void showDialog(boolean block, boolean showFog)
	{
		// Set before the superclass call, so isShown() already reports true while that call runs.
		isShown = true;
		super.showDialog(block, showFog);
	}

	/**
	 * currentAccount is dereferenced without a check and must be non-null; isShown is not touched
	 * here, only by showDialog and hideDialog.
	 */
	public void initDialog(boolean isRead, String sender, String subject, String messageBody, String contentType, boolean hasAttachment, Attachment[] attachments,
			EMailAccount currentAccount, String time)
	{
		this.subject = subject;

		String title = app.getLocalizer().getLocalizedProperty("Email.Label.EmailOf", new String[]
		{ currentAccount.account_name });

		headerTitle.setText(title);
		double w = headerInfo.getFontMetrics().width(time);
		headerInfo.setWidth(w);
		// Right-aligns the time in the header. For example, with a 600-wide parent and time text
		// 80 wide on 9-inch: x = 600 - 80 - 12 = 508.
		headerInfo.setX(headerInfo.parentItemCP().boundingRect().width() - w - (KUtils.is9Inch() ? 12 : 15));
		headerInfo.setText(time);

		iconLabel.setIcon(isRead ? STATUS_ICON.getFrame(2) : STATUS_ICON.getFrame(1));
		nameLabel.setText(app.getLocalizer().getLocalizedProperty("Email.Label.From", new String[]
		{ sender }));

		subjectLabel.setText(subject);

		// The comparison ignores case, and a null contentType falls through to plain text.
		if ("text/html".equalsIgnoreCase(contentType))
		{
			messageLabel.setHtml(messageBody);
		}
		else
		{
			messageLabel.setPlainText(messageBody);
		}
		// The width is set again before measuring, so boundingRect reflects the wrapped height of
		// the new body and messagePanel is sized to fit it.
		messageLabel.setTextWidth(MESSAGE_BOUNDS.width());

		messagePanel.setSize(messageLabel.boundingRect().size());

		// keep the message panel and its separator, drop the previous attachments
		int scrollChildren = scrollPanel.getChildrenCount();
		// Walking down from the last index means each removal does not shift an index still to be
		// visited. With 5 children, indices 4, 3 and 2 are removed.
		for (int i = scrollChildren - 1; i > 1; i--)
		{
			scrollPanel.remove(i);
		}
		scrollPanel.scrollTo(0, 0);

		if (hasAttachment)
		{
			// A message flagged with attachments but with none delivered still gets one row,
			// showing a fixed error text instead of names.
			if (attachments == null || attachments.length == 0)
			{
				scrollPanel.add(createAttachmentWidget("Can't get attachments!"));
			}
			else
			{
				for (int i = 0; i < attachments.length; i++)
				{
					scrollPanel.add(createAttachmentWidget(attachments[i].getName()));
				}
			}
			// The trailing gap is added only when attachment rows were added.
			KLabel separator = new KLabel();
			separator.setHeight(attachYOffset);
			scrollPanel.add(separator);
		}
		// Called after every child change so the scroll area takes on the new content height.
		scrollPanel.resize(true);

		mainAreaPanel.setVisible(true);
	}

	private KPushButton createAttachmentWidget(String attachmentName)
	{
		KPushButton button = new KPushButton(attachmentName, ATTACH_ICON, true);
		button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		button.setBounds(ATTACHMENTS_BOUNDS);
		button.setFont(MESSAGE_FONT);
		// The left text inset equals the row's x offset, truncated to int, which pushes the icon
		// and name further in from the left edge.
		button.setInsets(new KInsets(0, (int) ATTACHMENTS_BOUNDS.x(), 0, 0));
		return button;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setReturnEmailAddress(String returnEmailAddress)
	{
		this.returnEmailAddress = returnEmailAddress;
	}

	public String getReturnEmailAddress()
	{
		return this.returnEmailAddress;
	}

	protected void release()
	{
		app = null;
		if (messageLabel != null)
		{
			// Null-checked so a second release call, or one made before the layout was built, does
			// not fail; super.release runs last.
			messageLabel.dispose();
			messageLabel = null;
		}
		messagePanel = null;
		super.release();
	}
}
