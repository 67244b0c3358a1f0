/*
 * Shows DES state in the status bar as two components: a countdown label and a main icon. Callers
 * and timer callbacks set bits in state, then call updateSBIcon. That queues a task on the Qt
 * thread, where updateSBIcon0 redraws from state, tempState and timerVal. It also registers or
 * withdraws an OSGi status bar service for each component, so each one appears only while it has
 * something to show. The labels are built synchronously in the constructor and destroyed after
 * release() withdraws both services.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.des.DESTimerListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QPixmap;

import org.osgi.framework.ServiceRegistration;

public class StatusBarPlugin implements TimerListener, DESTimerListener {
	/**
	 * Temporary-event codes, held one at a time in tempState and picked by a switch; they are a
	 * separate value space from the main-state bits below, which is why both sets start at 0x01.
	 */
	public static final int OPEN_DOOR_STATE = 0x01;
	public static final int LEVELBUTTON_STATE = 0x02;
	public static final int LINE_BUSY_STATE = 0x04;
	
	/**
	 * Main-state bits, combined with OR in state; TEMP means a temporary event icon from tempState
	 * is showing.
	 */
	public static final int TEMP_STATE = 0x01;
	public static final int BLOCKED_STATE = 0x02;
	public static final int TIMER_STATE = 0x04;

	/**
	 * Vertical gap left below the countdown text inside timerComp; it is 23 on 9-inch screens and
	 * 32 otherwise.
	 */
	public int BOTTOM_INSET = KUtils.is9Inch() ? 23 : 32;
	private QPixmap busy = KSkinManager.getImage("01", "071").getFrame(0);
	private QPixmap blocked = KSkinManager.getImage("01", "073").getFrame(0);
	private QPixmap openDoor = KSkinManager.getImage("01", "074").getFrame(0);
	private QPixmap levelButton = KSkinManager.getImage("01", "075").getFrame(0);
	/**
	 * Package-private because StatusBarPluginCreateLabels builds timerComp from this pixmap and
	 * sizes the countdown text from it.
	 */
	QPixmap timer = KSkinManager.getImage("01", "076").getFrame(0);

	int state = 0;
	int tempState = 0;
	ApplicationService appServ;
	KLabel mainComp;
	KLabel timerComp;
	KLabel timerLabel;
	GUIImpl gui;
	ServiceRegistration sbarTimerReg, sbarMainReg;
	int timerVal = 0;

	public StatusBarPlugin(final ApplicationService appServ) {
		this.appServ = appServ;
		// invokeAndWait blocks until the labels exist on the Qt thread, so later updates never see
		// null components.
		QCoreApplication.invokeAndWait(new StatusBarPluginCreateLabels(this, appServ));
	}

	public void addMainState(int mainState) {
		state |= mainState;
	}

	public void removeMainState(int mainState) {
		state &= ~mainState;
	}

	/**
	 * Replaces any earlier temporary code and asks the timer for a callback to timer(), which
	 * clears the TEMP bit. If no timer is available, the icon stays until timerStarted or another
	 * change clears it.
	 */
	public void setTemporaryState(int tempState) {
		this.tempState = tempState;
		addMainState(TEMP_STATE);
		Timer tim = Activator.getTimer();
		if (tim != null)
			tim.addNotifyListener(this, 5, 0,
					getTimeout(tempState), 1);
		updateSBIcon();
	}

	/**
	 * True only if every bit in st is set. For example, if state is 0x05, then st 0x04 gives true
	 * and st 0x06 gives false.
	 */
	public boolean hasMainState(int st) {
		return (state & st) == st;
	}

    /**
     * The switch has only a default case, so every temporary code gets the same timeout: the
     * configured seconds times 1000, e.g. 3 becomes 3000 ms.
     */
    private int getTimeout(int state) {
        switch (state) {
            default:
                return 1000 * ((DefaultCPConfigurable) appServ).getInt("SHORT_RESET_TIMER", 1, 10, 3);
        }
    }

	@Override
	public void timer(int eventType) {
		removeMainState(TEMP_STATE);
		updateSBIcon();
	}

	@Override
	public void timerStarted(int type, int timeout) {
		// A freshly started countdown replaces any temporary icon, while a restart during a
		// running countdown keeps it.
		if (!hasMainState(TIMER_STATE))
			removeMainState(TEMP_STATE);
		addMainState(TIMER_STATE);
		timerVal = timeout;
		updateSBIcon();
	}

	@Override
	public void timerTicked(int val) {
		timerVal = val;
		updateSBIcon();
	}

	@Override
	public void timerFinished() {
		removeMainState(TIMER_STATE);
		updateSBIcon();
	}

	/**
	 * State can change off the Qt thread, so redrawing is posted with invokeLater instead of run
	 * directly.
	 */
	void updateSBIcon() {
		QCoreApplication.invokeLater(new StatusBarPluginUpdateIcon(this));
	}
	
	/**
	 * Must run on the Qt thread. For the main icon, TEMP wins over BLOCKED, and with neither bit
	 * set the icon is cleared and withdrawn. An unknown tempState code sets a null icon but keeps
	 * position 8 registered.
	 */
	void updateSBIcon0() {
		if (hasMainState(TIMER_STATE)) {
			timerLabel.setText("" + timerVal);
			register(7);
		} else {
			timerLabel.setText("");
			unregister(7);
		}
		
		if (hasMainState(TEMP_STATE)) {
			QPixmap icon = null;
			switch (tempState) {
			case OPEN_DOOR_STATE:
				icon = openDoor;
				break;
			case LEVELBUTTON_STATE:
				icon = levelButton;
				break;
			case LINE_BUSY_STATE:
				icon = busy;
				break;
			}
			mainComp.setIcon(icon);
			register(8);
		} else if (hasMainState(BLOCKED_STATE)) {
			mainComp.setIcon(blocked);
			register(8);
		} else {
			mainComp.setIcon((QPixmap) null);
			unregister(8);
		}
		
		// The GUI gets the count only while a countdown runs below 10, e.g. 9 passes 9 and 12
		// passes -1.
		if (gui != null) {
			if (hasMainState(TIMER_STATE) && timerVal < 10)
				gui.setRemainingTimer(timerVal);
			else 
				gui.setRemainingTimer(-1);
		}
	}
	
	// type is the status bar position: 7 holds the timer, 8 the main icon
	public void unregister(int type) {
		switch (type) {
		case 7:
			// Each registration is cleared after withdrawal, so repeated calls do nothing and a
			// later register can publish again.
			if(sbarTimerReg != null) {
				sbarTimerReg.unregister();
				sbarTimerReg = null;
			}
			break;
			
		case 8:
			if(sbarMainReg != null) {
				sbarMainReg.unregister();
				sbarMainReg = null;
			}
			break;
		}
	}
	public void register(int type) {
		switch (type) {
		case 7:
			// The null check keeps a component from being published twice. The anonymous plugin
			// reports a fixed position and returns the same shared label on every call.
			if(sbarTimerReg == null)
				sbarTimerReg = Activator.bc.registerService(KStatusBarPlugin.class.getName(),						
					new KStatusBarPlugin() {						
						public void onLanguageChanged() {							
						}
						public int getStatusbarPosition() {
							return 7;
						}
						
						public KComponent createStatusComponent() {
							return timerComp;
						}
					}, null);
			break;
			
		case 8:
			if(sbarMainReg == null)
				sbarMainReg = Activator.bc.registerService(KStatusBarPlugin.class.getName(),						
					new KStatusBarPlugin() {						
						public void onLanguageChanged() {							
						}
						public int getStatusbarPosition() {
							return 8;
						}
						
						public KComponent createStatusComponent() {
							return mainComp;
						}
					}, null);
			break;
		}
	}

	public void release() {
		// Both services are withdrawn before the labels are queued for destruction, so the status
		// bar stops getting them before they go away.
		unregister(8);
		unregister(7);
		QCoreApplication.invokeLater(new StatusBarPluginDestroyLabels(this));
	}
}
