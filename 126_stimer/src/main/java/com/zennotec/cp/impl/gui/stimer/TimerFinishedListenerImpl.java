package com.zennotec.cp.impl.gui.stimer;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.info.TimerInfo;
import com.zennotec.cp.app.stimer.TimerFinishedListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Plays a ringtone and shows a dialog when a short timer finishes.
 */
public class TimerFinishedListenerImpl implements TimerFinishedListener
    {

    private final ApplicationLocalizer localizer;
    private final BundleContext bc;
    private final ApplicationService applicationService;
    private ServiceRegistration serviceRegistration;

    /**
     * Make a new TimerFinishedListenerImpl and register it as a TimerFinishedListener service.
     *
     * @param bc
     *            the bundle context
     * @param applicationService
     *            the application service
     */
    public TimerFinishedListenerImpl(BundleContext bc, ApplicationService applicationService)
        {
        this.bc = bc;
        // The localizer is read once here and reused for each dialog's button text.
        this.localizer = applicationService.getLocalizer();
        this.applicationService = applicationService;
        // Registration happens in the constructor, so creating an instance is enough to start
        // receiving timer events.
        serviceRegistration = bc.registerService(TimerFinishedListener.class.getName(), this, null);
        }

    /**
     * Close this listener. Needed when the service is deleted.
     */
    public void close()
        {
        // Calling close twice throws, because an unregistered registration cannot be unregistered
        // again; owners null their reference after closing.
        serviceRegistration.unregister();
        }

    /**
     * Called when a timer has finished. Play a ringtone and display a dialog
     *
     * @param name
     *            the timer name
     */
    public void timerFinished(String name)
        {
        //Retrieve ring duration value from App Service Config
        int ringtonePlayTimeSeconds = ((DefaultCPConfigurable)applicationService)
                .getInt("RING_DURATION", 1, 120, 5);

        //Start playing the sound
        playRingtone(ringtonePlayTimeSeconds);

        //Show the dialog
        showDialog(name, ringtonePlayTimeSeconds);
        }

    /**
     * Shows the timer finished dialog.
     *
     * @param name
     *            the timer name
     * @param ringtonePlayTimeSeconds
     *            the ringtone duration in seconds
     */
    private void showDialog(String name, int ringtonePlayTimeSeconds)
        {
        // The type string matches Activator.APP_TYPES.
        DialogInfo dialogInfo = new TimerInfo(1,
                "CP-SRTTMR");
        dialogInfo.setMessage("00'00");
        dialogInfo.setTitle(name);
        // The sub-type repeats the timer name, so each timer's dialog is told apart by name.
        dialogInfo.setAppSubType(dialogInfo.getTitle());
        dialogInfo.setButtonText(localizer.getLocalizedProperty("Button.OK"));
        // At 10 seconds or less the dialog stays until OK is pressed; for example 5 s leaves it
        // open, 30 s hides it after 30.
        if (ringtonePlayTimeSeconds > 10)
            {
            //If the time interval is greater than 10 seconds hide the dialog automatically
            dialogInfo.setAutoHideTimeout(ringtonePlayTimeSeconds);
            }
        DialogManager.getInstance().showDialog(dialogInfo);
        }

    /**
     * Play the configured ringtone for the timer on the system sound channel.
     */
    private void playRingtone(int ringtonePlayTimeSeconds)
        {
        // The factory is looked up on every ring, so a sound service started later is still found.
        ServiceReference reference = bc.getServiceReference(SoundChannelFactory.class.getName());
        if (reference == null)
            {
            Logger.error("SoundChannelFactory service not found!");
            // Without a sound service the dialog is still shown; only the ringtone is skipped.
            return;
            }
        SoundChannelFactory soundChannelFactory = (SoundChannelFactory)bc.getService(reference);
        SoundChannel soundChannel = soundChannelFactory.getChannelInstance("system");
        // With no RINGTONE configured the file is null, and what happens then is up to the sound
        // channel.
        String ringtoneFile = ((DefaultCPConfigurable)applicationService).getString("RINGTONE",
                null);
        // The channel takes milliseconds; the default 5 s becomes 5000 ms.
        soundChannel.playSoundFile(ringtoneFile, ringtonePlayTimeSeconds * 1000);
        // Released straight away, since playback is started by the call above.
        bc.ungetService(reference);
        }

    }
