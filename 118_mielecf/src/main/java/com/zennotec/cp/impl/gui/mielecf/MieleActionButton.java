package com.zennotec.cp.impl.gui.mielecf;

import com.zennotec.cp.app.gui.basic.KPushButton;

// A simple structure for storing information about action buttons in a 
// frame.
class MieleActionButton {
   /**
    * Action name paired with the button that triggers it.
    */
   String action;
   KPushButton button;
}
