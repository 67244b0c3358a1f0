/*
 * A VoiceMessageComponent that uses one VMActions for all callbacks. Whenever it is added to a
 * parent, it sets the microphone level to its current value through the actions of its
 * VMFullScreenView.
 */
package com.zennotec.cp.app.voicemsg.impl;

class VMFullScreenViewMicLevelComponent extends VoiceMessageComponent
{
    private final VMFullScreenView view;

    VMFullScreenViewMicLevelComponent(VMFullScreenView view, VMActions actions, String[] texts, int maxLength)
    {
        super(actions, texts, maxLength);
        this.view = view;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mgui.PComponent#addNotify()
     */
    public void addNotify()
    {
         super.addNotify();
         view.actions.setMicrophoneLevel(view.actions.getMicrophoneLevel());
    }
}
