package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;

/**
 * KLabeledComponent is a combination of a label and another component (like a checkbox, spin button,
 * push button, etc).
 * 
 */
public class KLabeledComponent extends KPanel {

	/**
	 * The insets of a label with text which covers the width of its parent.
	 * 
	 */
	public static final KInsets LABEL_TEXT_INSETS_9 	= new KInsets(0, 0, 5, 0);
	
	/**
	 * The insets of a label with text which covers the width of its parent
	 * in "Local settings" dialog.
	 */
	public static final KInsets LABEL_TEXT_SETTINS_INSETS_9 = new KInsets(0, 6, 5, 6);
	
	/**
	 * The insets of a label with text which covers the width of its parent.
	 * 
	 */
	public static final KInsets LABEL_TEXT_INSETS_12 	= new KInsets(0, 0, 8, 0);
	
	/**
	 * The insets of a label with text which covers the width of its parent
	 * in "Local settings" dialog.
	 */
	public static final KInsets LABEL_TEXT_SETTINS_INSETS_12 = new KInsets(0, 10, 8, 10);
	
	
	/** The insets of a label with checkbox. */
	public static final KInsets LABEL_CHECKBOX_INSETS_9 	= new KInsets(0, 0, 3, 12);
		
	/** The insets of a label with checkbox. */
	public static final KInsets LABEL_CHECKBOX_INSETS_12 	= new KInsets(0, 0, 5, 15);
	
	
	/** 9 inches: Balance the bottom position due to decoration line. */
	public static final int LABEL_CHECKBOX_BASELINE_9	= 8;
	
	/** 12 inches: Balance the bottom position due to decoration line. */
	public static final int LABEL_CHECKBOX_BASELINE_12	= 11;
	
	
	/** Specifies to create an label with normal text */
	public static final int LABEL_TEXT = 1;
	
	/**
	 * Specifies to create an label with normal text (insets of
	 * Local settings dialog)
	 */
	public static final int LABEL_TEXT_SETTINGS = 11;
	
	/** Specifies to create an label with checkbox */
	public static final int LABEL_CHECKBOX = 2;
	
	
	private KComponent label;
	
	
	/**
	 * Creates a new labeled spin button.
	 * 
	 * @param spinButton	The spin button for which a label has to be created
	 * @param labelText		Text for the label
	 * @param labelType		Type of label (<code>LABEL_TEXT</code> or <code>LABEL_CHECKBOX</code>)
	 */
	public KLabeledComponent(KSpinButton spinButton, String labelText, int labelType) {
		// The string concatenation is never null, so the name passed on is always the spin
		// button's own name, even when that name is null.
		super(((("Labeled " + spinButton.getName()) != null) ? spinButton.getName() : " spin button"), true);
		
		// create label geometry
		//
		double width = spinButton.getWidth();
		double height = spinButton.isNormalSize() ? 
			GUIConstants.getControlFrameHeight(2) : 
			GUIConstants.getCellHeight(2);
		
		// The label takes whatever vertical space the spin button leaves in the two-row frame; a
		// spin button as tall as the frame leaves no room and is rejected.
		double labelHeight = height - spinButton.getHeight();
		if (labelHeight < 0.001) {
			throw new IllegalArgumentException("Invalid spin button height: " + spinButton.getHeight());
		}
		
		// create components
		//
		KComponent headline = createLabel(labelText, labelType);		 
		// The label is placed above the spin button, which is moved to the label's height, so any
		// position set on it before is overwritten.
		init(headline, (KComponent)spinButton, width, height, labelHeight);
	}
	
	
	
	/**
	 * Creates a new labeled selectbox.<br>
	 * Please take care that the selectbox has not yet its own (absolute!) position.
	 * 
	 * @param selectbox		The selectbox for which a label has to be created
	 * @param labelText		Text for the label
	 * @param labelType		Type of label (<code>LABEL_TEXT</code> or <code>LABEL_CHECKBOX</code>)
	 */
	public KLabeledComponent(KSelectbox selectbox, String labelText, int labelType) {
		// The condition is always true, so the selectbox name is passed on as it is and the
		// fallback text is never used.
		super(((("Labeled " + selectbox.getName()) != null) ? selectbox.getName() : " selectbox"), true);
		
		// create label geometry
		//
		double width = selectbox.getWidth();
		double height = GUIConstants.getControlFrameHeight(1);
		
		// The selectbox must be shorter than one control frame, since the difference becomes the
		// label height.
		double labelHeight = height - selectbox.getHeight();
		if (labelHeight < 0.001) {
			throw new IllegalArgumentException("Invalid selectbox height: " + selectbox.getHeight());
		}
		
		// create components
		//
		KComponent headline = createLabel(labelText, labelType);		 
		init(headline, (KComponent)selectbox, width, height, labelHeight);
	}
	
	
	
	/**
	 * Creates a new labeled button.
	 * 
	 * @param button	The button for which a label has to be created
	 * @param labelText	Text for the label
	 * @param labelType	Type of label (<code>LABEL_TEXT</code> or <code>LABEL_CHECKBOX</code>)
	 */
	public KLabeledComponent(KPushButton button, String labelText, int labelType) {
		// The condition is always true, so the button text becomes the panel name even when it is
		// null.
		super(((("Labeled " + button.getText()) != null) ? button.getText() : " button"), true);
		
		// create label geometry
		//
		double width = button.getWidth();
		double height = GUIConstants.getControlFrameHeight(1);
		
		double labelHeight = height - button.getHeight();
		if (labelHeight < 0.001) {
			throw new IllegalArgumentException("Invalid button height: " + button.getHeight());
		}
		
		// create components
		//
		KComponent headline = createLabel(labelText, labelType);		 
		init(headline, (KComponent)button, width, height, labelHeight);
	}
	
	private void init(KComponent headline, KComponent component, double width, double height, double labelHeight) {
		
		// The panel is enlarged by the shadow offset in both directions so the child's shadow is
		// not clipped.
		setSize(width + GUIConstants.getShadowOffset(), height + GUIConstants.getShadowOffset());
		
		label = headline;
		label.setSize(width, labelHeight);
		add(label);
		
		// add component itself
		//
		component.setPos(0, label.getHeight());
		
		add(component);
	}
	
	
	
	/**
	 * Creates a label component.
	 * 
	 * @param labelText		Text of the label
	 * @param labelType		Either <code>LABEL_TEXT</code>, <code>LABEL_TEXT_SETTINGS</code> or <code>LABEL_CHECKBOX</code>
	 * @return	The new label
	 */
	public static KComponent createLabel(String labelText, int labelType) {
		
		// Insets and baselines come in pairs for the two display sizes and are chosen once here.
		boolean is9Inch = KUtils.is9Inch();
		
		if (labelType == LABEL_CHECKBOX) {
			// create label as checkbox
			KCheckBox b = new KCheckBox(labelText);
			b.setInsets(is9Inch ? LABEL_CHECKBOX_INSETS_9 : LABEL_CHECKBOX_INSETS_12);
			// The gap between icon and text equals the right inset, 12 on 9 inch and 15 on 12
			// inch.
			b.setIconGap(b.getInsets().right);
			b.setTextBaseline(is9Inch ? LABEL_CHECKBOX_BASELINE_9 : LABEL_CHECKBOX_BASELINE_12);
			b.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
			b.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			b.setHighlightInList(true);
			return b;
			
		} else {
			// create label as text
			KLabel l = new KLabel(labelText);
			
			l.setForeground(KSkinManager.getColor("PushButton", "Foreground"));
			l.setPressedForeground(KSkinManager.getColor("PushButton", "Selection foreground"));
			l.setDisabledForeground(KSkinManager.getColor("PushButton", "Disabled foreground"));
			
			// Any type other than LABEL_CHECKBOX or LABEL_TEXT_SETTINGS, including unknown values,
			// gets the plain text insets.
			KInsets insets = (labelType == LABEL_TEXT_SETTINGS) ?
						(is9Inch ? LABEL_TEXT_SETTINS_INSETS_9 : LABEL_TEXT_SETTINS_INSETS_12) :
						(is9Inch ? LABEL_TEXT_INSETS_9 : LABEL_TEXT_INSETS_12); 
			l.setTextInsets(insets);
			l.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
			l.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			return l;
		}
	}



	
	
	
	/**
	 * Releases the component; the label is removed as well.
	 */
	protected void release() {
		super.release();
		// Dropping the reference after the parent release keeps getLabel from handing out a
		// released component.
		label = null;
	}



	public KComponent getLabel() {
		return label;
	}
	

}
