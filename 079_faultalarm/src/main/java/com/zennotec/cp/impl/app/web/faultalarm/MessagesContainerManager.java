/*
 * Renders the messages from WebLogic as a five-column table of message, date, time, state and
 * acknowledgement labels, with one row per message. createContainer builds the container once;
 * each later call swaps in a new model sized to the current message count and fills it again.
 * changeOccured is called as a WebLogic change listener and triggers that rebuild. Row component
 * ids restart at 40108 on each rebuild, five per message, and release drops the WebLogic reference
 * and the header labels.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import com.zennotec.cp.app.faultalarm.web.WebChangeListener;
import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.app.faultalarm.web.WebMessage;
import com.zennotec.cp.sys.utils.DateUtils;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;

public class MessagesContainerManager implements WebChangeListener{
	public static final int START_COMPONENT_INDEX = 40101;
	/**
	 * Next id for row labels; each message uses five, so two messages use 40108 through 40117.
	 */
	private int id = 40108;
	private Dimension dim = new Dimension(new Measure(618, 1), new Measure());
	private Dimension vDim = new Dimension(new Measure(618, 1), new Measure());
	private Measure rowMeasure = new Measure(25, 1);
	private Measure colMeasure0 = new Measure(131, 1);
	private Measure colMeasure1 = new Measure(121, 1);
	private Measure colMeasure2 = new Measure(121, 1);
	private Measure colMeasure3 = new Measure(121, 1);
	private Measure colMeasure4 = new Measure(119, 1);
	/**
	 * Five column widths, one per label in a row, adding up to 613 within the 618 width of dim.
	 */
	private Measure[] cols = new Measure[] {colMeasure0, colMeasure1, colMeasure2, colMeasure3, colMeasure4};

	private Measure[] rows;
	private WebLogic webLogic;
	private WContainer mContainer;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private StringBuffer timeBuffer;
	private FieldPosition fieldPosition = new FieldPosition(0);
	private WLabel messageHeaderLabel;
	private WLabel dateHeaderLabel;
	private WLabel timeHeaderLabel;
	private WLabel stateHeaderLabel;
	private WLabel ackHeaderLabel;

	/**
	 * Set once the header labels exist, and cleared by release so they are created again on the
	 * next build.
	 */
	private boolean header = false;


	public MessagesContainerManager(WebLogic webLogic) {
		this.webLogic = webLogic;
	}

	public WContainer createContainer() {


		Vector messages = webLogic.getMessages();
		int size = messages.size();
		// Every row gets the same height measure of 25, and an empty message list gives a model
		// with no rows.
		rows = new Measure[size];

		for(int i =0; i< size; i++){
			rows[i]= rowMeasure;
		}

		ContainerModel model =
			new ContainerModel(dim, vDim, rows, cols);
		// The container is created only once. Later calls release the old model, reset positions,
		// restart ids at 40108 and install the new model, so the same WContainer keeps being
		// returned.
		if(mContainer == null){
			mContainer =
				new WContainer(START_COMPONENT_INDEX, "-1", model);
			mContainer.setCssClass("MessageContainer");
			mContainer.setChannelSupport(false);
		}else{
			ContainerModel cModel = mContainer.getModel();
			cModel.release();
			mContainer.resetPositions();
			id=START_COMPONENT_INDEX + 7;
			mContainer.setModel(model);
			model.setOverflow("hidden");
		}
		if(!header){
			createHeader();
		}

		String text = null;
		WLabel messageLabel;
		WLabel dateLabel;
		WLabel timeLabel;
		WLabel stateLabel;
		WLabel ackLabel;
		WebMessage webMessage;
		// Rows are filled from the end of the vector backwards, so its last message appears in row
		// 0.
		int currMessage = size - 1;

		// An empty list hides the table.
		if(size == 0)
			mContainer.setVisible(false);
		else
			mContainer.setVisible(true);

		for(int i = 0; i < size; i++){

			webMessage = (WebMessage)messages.get(currMessage);
			currMessage--;

			//ACTION MESSAGE
			messageLabel = new WLabel(id++);
			messageLabel.setChannelSupport(false);
			text = webMessage.getMessage();
			if(text == null){
				// Without message text, a resource reference built from the channel id is shown
				// instead, such as $CHANNEL3.NAME_ALARM; for channel 3, resolved under CP-MSGCNTR.
				text = "$CHANNEL" + webMessage.getChannelId() +".NAME_ALARM;";
				messageLabel.setResourceType("CP-MSGCNTR");
			}else{
				messageLabel.setResourceType("faultalarm");
			}
			messageLabel.setText(text);

			//DATE LABEL
			dateLabel = new WLabel(id++);
			dateLabel.setChannelSupport(false);
			Date date = new Date(webMessage.getCauseTime());
			text = DateUtils.localizeDate(date, false, 0);
			dateLabel.setText(text);

			//TIME LABEL
			timeLabel = new WLabel(id++);
			timeLabel.setChannelSupport(false);
			// A new buffer for each row, sized for the five characters of HH:mm, keeps each time
			// label's text separate.
			timeBuffer = new StringBuffer(5);
			timeFormat.format(date, timeBuffer, fieldPosition);
			timeLabel.setText(timeBuffer.toString());

			//STATE LABEL
			stateLabel = new WLabel(id++);
			stateLabel.setChannelSupport(false);
			// The state shows the TXT_RQST resource while the message is current and TXT_NORQST
			// otherwise.
			text = (webMessage.isCurrent()) ? "$TXT_RQST":"$TXT_NORQST";
			stateLabel.setResourceType("CP-MSGCNTR");
			stateLabel.setText(text);

			ackLabel = new WLabel(id++);
			ackLabel.setChannelSupport(false);
			// V marks messages not yet acknowledged; acknowledged ones show nothing.
			text = (webMessage.isAcknowledged()) ? "" : "V";
			ackLabel.setText(text);

			// Columns 0 to 4 match the five widths in cols.
			mContainer.addComponent(messageLabel, i, 0);
			mContainer.addComponent(dateLabel, i, 1);
			mContainer.addComponent(timeLabel, i, 2);
			mContainer.addComponent(stateLabel, i, 3);
			mContainer.addComponent(ackLabel, i, 4);
		}

		return mContainer;
	}

	private void createHeader() {
		messageHeaderLabel = new WLabel(40102);
		messageHeaderLabel.setResourceType("CP-MSGCNTR");
		messageHeaderLabel.setText("$Overview.Header.LatestMsgs");

		dateHeaderLabel = new WLabel(40103);
		dateHeaderLabel.setResourceType("CP-MSGCNTR");
		dateHeaderLabel.setText("$Overview.Header.Date");

		timeHeaderLabel = new WLabel(40104);
		timeHeaderLabel.setResourceType("CP-MSGCNTR");
		timeHeaderLabel.setText("$Overview.Header.Time");

		stateHeaderLabel = new WLabel(40105);
		stateHeaderLabel.setResourceType("CP-MSGCNTR");
		stateHeaderLabel.setText("$Overview.Header.State");

		ackHeaderLabel = new WLabel(40106);
		ackHeaderLabel.setResourceType("CP-MSGCNTR");
		ackHeaderLabel.setText("$Overview.Header.Acknowledged");

		header = true;
	}


	//    UPDATE LISTENER
	public void changeOccured() {
		// Rebuilds the rows in the existing container whenever WebLogic reports a change.
		createContainer();
	}

	//RELEASE
	public void release() {
		// Only the header labels are released here; the container is released separately by
		// FaultAlarmCPWebApplication.releaseComponents.
		webLogic = null;
		if (messageHeaderLabel != null)
			messageHeaderLabel.release();
		if (dateHeaderLabel != null)
			dateHeaderLabel.release();
		if (timeHeaderLabel != null)
			timeHeaderLabel.release();
		if (stateHeaderLabel != null)
			stateHeaderLabel.release();
		if (ackHeaderLabel != null)
			ackHeaderLabel.release();
		header = false;
	}
}
