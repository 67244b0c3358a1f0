/*
 * Shows a dimmer control above an OK button and hides the dialog when the OK button fires or when
 * the inherited closeTimer fires an action. The nested control subclass restarts that timer on
 * every minus, plus or slider change. It stops the timer while plus or minus is held and starts it
 * again on release, so the dialog cannot close during a press. init runs after the superclass
 * constructor because it fills the inherited content pane.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;

public class KDimmerDialog extends KDialog implements KImages, KFonts
{
	public static final int gap = 7;
	protected Dimension buttonSize = Dimension.getDimension(63, 49);
	protected KPanel panel = null;
	protected KPushButton okButton = null;
	protected KDimmerControl2 dimmer;

	public KDimmerDialog(String text)
	{
		super(text);
		init();
	}

	private void init()
	{
		if (panel == null)
		{
			okButton = new KPushButton();
			okButton.setText("OK");
			okButton.setFont(LookAndFeel.getLFFont("Dialog", "Function Description Font"));
			okButton.setPreferredSize(buttonSize);
			okButton.addActionListener(this);
			// okButton has to exist before this line, because the KDimmerControl2Ex constructor
			// puts dialog.okButton into its touch-area list.
			dimmer = new KDimmerControl2Ex(this);
			dimmer.setLocation(0,0);
			panel = new KPanel(null, "Dimmer Dialog");
			panel.setSize(dimmer.getSize());
			panel.add(dimmer);
			getContentPane().add(panel, "Center");
		}
	}

	public KDimmerControl2 getDimmer()
	{
		return dimmer;
	}

	public void setLocation(int x, int y)
	{
		Desktop desk = Env.getShared().getCurrentDesktop();

		if (x < 0)
			x = 0;

		if (y < 0)
			y = 0;

		// The right and bottom checks run after the zero clamps, so they win when the dialog is
		// larger than the desktop; e.g. desktop width 800, dialog width 300, x 600 gives x 500.
		if ((x + getWidth()) > desk.getWidth())
			x = desk.getWidth() - getWidth();

		if ((y + getHeight()) > desk.getHeight())
         y = desk.getHeight() - getHeight();

		super.setLocation(x,y);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// A closeTimer event means the inactivity time ran out, so the dialog hides just as it
		// does for OK.
		if (ae.getSource().equals(closeTimer))
		{
			setVisible(false);
		}else
		if (ae.getSource().equals(okButton))
		{
			setVisible(false);
		}else
			super.actionPerformed(ae);
	}

	public void restartInactivityTimer()
	{
		closeTimer.restart();
	}

	public String getConfirmText()
	{
		return okButton.getText();
	}
	
	public void setConfirmText(String okText)
	{
		okButton.setText(okText!=null?okText:"");
	}
	
	public Image getConfirmIcon()
	{
		return okButton.getIcon();
	}
	
	public void setConfirmIcon(Image okIcon)
	{
		okButton.setIcon(okIcon);
	}
	
	public void dispose()
	{
		// Only the panel is disposed explicitly; the button and dimmer are dropped by clearing the
		// references.
		super.dispose();
		if(panel!=null)
		{
			panel.dispose();
			panel = null;
		}
		
		okButton = null;
		dimmer = null;
	}

	static class KDimmerControl2Ex extends KDimmerControl2 implements KActionListener, ChangeListener
	{
		private final KDimmerDialog dialog;

		public KDimmerControl2Ex(KDimmerDialog owner)
		{
			super(2, false);
			this.dialog = owner;
			createTouchButtons();
			// The slider is listed three times, so it fills three consecutive entries of the array
			// between minus and plus.
			addTouchAreaComps(new PComponent[]
			{
				minus, slider, slider, slider, plus, dialog.okButton
			});
			plus.addKActionListener(this);
			minus.addKActionListener(this);
			slider.addChangeListener(this);
			// Boolean.getBoolean reads a system property, so when it is unset the raise position
			// is enabled.
			setRaisePosition(!Boolean.getBoolean("bje.cp.rtl.user"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			if(ae.getSource().equals(minus) || ae.getSource().equals(plus))
			{
				dialog.restartInactivityTimer();
			}
		}

		public void stateChanged(ChangeEvent e)
		{
			if(e.getSource().equals(slider))
			{
				dialog.restartInactivityTimer();
			}
		}

		public void releasedLong(KAction inst)
		{
			// Releasing plus or minus restarts the countdown that risingEdge stopped; the base
			// class still gets the event afterwards.
			if(inst.getSource().equals(plus) || inst.getSource().equals(minus))
			{
				dialog.closeTimer.start();
			}
			super.releasedLong(inst);
		}

		public void releasedShort(KAction inst)
		{
			if(inst.getSource().equals(plus) || inst.getSource().equals(minus))
			{
				dialog.closeTimer.start();
			}
			super.releasedShort(inst);
		}

		public void risingEdge(KAction inst)
		{
			// Stopping the timer on press keeps the dialog open however long plus or minus is
			// held.
			if(inst.getSource().equals(plus) || inst.getSource().equals(minus))
			{
				dialog.closeTimer.stop();
			}
			super.risingEdge(inst);
		}
	}
}
