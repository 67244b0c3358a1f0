/*
 * Builds six fixed sound channels (master, system, communication, media, ringtone, mic) from an
 * SPI class chosen at runtime, registers itself as the SoundChannelFactory service, and decides
 * which channel is active. Applications request a channel per app type. The requests are kept on a
 * stack, and the entry at its top becomes the active channel. Changing the active channel toggles
 * each affected channel's hidden state, switches the master's output-device selector around the
 * media channel, and enables the system channel only while nothing is active.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;

import java.lang.reflect.Constructor;
import java.util.Stack;

import org.osgi.framework.BundleContext;

public class DefaultSoundChannelFactory implements SoundChannelFactory {
	
	/**
	 * Pause in milliseconds after the media channel is deactivated, before output is sent back to
	 * the panel. It is read from a system property with 250 as the default.
	 */
	private static final int MEDIA_TIMEOUT	= Integer.getInteger("bje.sys.media.deactivate.timeout", 250).intValue();
	
    private SoundChannel masterChannel;
    private SoundChannel sysChannel;
    private SoundChannel communicationChannel;
    private SoundChannel mediaChannel;
    private SoundChannel ringToneChannel;
    private SoundChannel micChannel;
    private SoundChannel activeChannel = null;

    /**
     * Holds ApplicationChannel entries, and the top entry decides the active channel.
     */
    private Stack applicationChannels;

    public DefaultSoundChannelFactory(BundleContext bc, Class channelSPIClass) {
        SoundChannelSPI master = null;
        SoundChannelSPI system = null;
        SoundChannelSPI communication = null;
        SoundChannelSPI media = null;
        SoundChannelSPI ring = null;
        SoundChannelSPI mic = null;
        applicationChannels = new Stack();

        // The SPI class must have a public constructor taking the channel id. Each channel is
        // created in its own try, so a failure is logged and leaves only that SPI null; the
        // channel object is still built and falls back to its local state.
        try {
            Class[] argsTypes = {String.class};
            Constructor constr = channelSPIClass.getConstructor(argsTypes);

            try {
                master = (SoundChannelSPI) constr.newInstance(new Object[] {"master"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: master", t);
            }
            try {
                system = (SoundChannelSPI) constr.newInstance(new Object[] {"system"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: system", t);
            }
            try {
                communication = (SoundChannelSPI) constr.newInstance(new Object[] {"communication"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: communication", t);
            }
            try {
                media = (SoundChannelSPI) constr.newInstance(new Object[] {"media"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: media", t);
            }
            try {
                ring = (SoundChannelSPI) constr.newInstance(new Object[] {"ringtone"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: ringtone", t);
            }
            try {
                mic = (SoundChannelSPI) constr.newInstance(new Object[] {"mic"});
            } catch (Throwable t) {
                Logger.error(7, "Error while creating channel: mic", t);
            }
        } catch (Throwable t) {
            Logger.error(7, "Error while creating channels. ", t);
        }

        // The master channel gets output-device selection only when its SPI offers a selector SPI.
        if(master != null && master.getOutputDeviceSelectorSPI() != null) {
            masterChannel = new DefaultOutputDeviceSelector("master", master);
        } else {
            masterChannel = new DefaultSoundChannel("master", master);
        }

        sysChannel = new DefaultSoundChannel("system", system);
        communicationChannel = new DefaultSoundChannel("communication", communication);
        mediaChannel = new DefaultSoundChannel("media", media);
        ringToneChannel = new DefaultSoundChannel("ringtone", ring);
        micChannel = new DefaultSoundChannel("mic", mic);

        // Registered with no service properties, after all channel objects exist, so
        // getChannelInstance returns a channel for each of the six known ids.
        bc.registerService(
                SoundChannelFactory.class.getName(),
                this, 
                null
        );
    }

    public SoundChannel getChannelInstance(String id) {
        if("master".equals(id)) {
            return masterChannel;
        } else if("system".equals(id)) {
            return sysChannel;
        } else if("communication".equals(id)) {
            return communicationChannel;
        } else if("media".equals(id)) {
            return mediaChannel;
        } else if("ringtone".equals(id)) {
            return ringToneChannel;
        } else if("mic".equals(id)) {
            return micChannel;
        } else {
            return null;
        }
    }

    public SoundChannel getActive() {
        return activeChannel;
    }

    /**
     * A null id withdraws appType's request, and master and system are rejected before the stack
     * is touched. Example: app A asks for media and then B asks for ringtone, so ringtone is
     * active; when B passes null, its entry is removed and media becomes active again.
     */
    public synchronized void setActive(String appType, String id) {
        SoundChannel channel = getChannelInstance(id);
        if(channel == null && id != null) {
            throw new IllegalArgumentException("incorrect channel id: " + id);
        }
        if(channel == masterChannel || channel == sysChannel) {
            throw new IllegalArgumentException("SoundChannel: " + id + " cannot be activated.");
        }

        updateApplicationChannels(appType, channel);
        if(applicationChannels.isEmpty()) {
            setActive((SoundChannel) null);
        } else {
            ApplicationChannel ch = (ApplicationChannel) applicationChannels.peek();
            setActive(ch.channel);
        }
    }

    private void setActive(SoundChannel channel) {
        if(channel != null && (channel.getID().equals("master") || channel.getID().equals("system"))) {
            throw new IllegalArgumentException("SoundChannel: " + channel.getID() + " cannot be activated.");
        }
        if(activeChannel == channel) {
            return;
        }
        // The old channel is deactivated before the new one is activated, so its mute and stop
        // happen first.
        SoundChannel oldActive = activeChannel;
        activeChannel = channel;

        if(oldActive != null) {
            ((DefaultSoundChannel) oldActive).setActive(false);
            if(oldActive.getID().equals("media") && masterChannel instanceof DefaultOutputDeviceSelector) {
                // Leaving media waits MEDIA_TIMEOUT, then hides the selector, which saves the
                // user's device, and routes output back to the panel.
                try {
					Thread.sleep(MEDIA_TIMEOUT);
				} catch (InterruptedException e) {}
                ((DefaultOutputDeviceSelector) masterChannel).setHiddenSelectorState(true);
                // back to the panel output
                ((DefaultOutputDeviceSelector) masterChannel).setRealOutputDevice(1);
            }
        }

        // After this step, the system channel is enabled only if no channel is active, and
        // disabling it stops anything it is playing.
        if(activeChannel != null) {
            ((DefaultSoundChannel) activeChannel).setActive(true);
            // Entering media unhides the selector, which restores the device the user chose.
            if(activeChannel.getID().equals("media") && masterChannel instanceof DefaultOutputDeviceSelector) {
                ((DefaultOutputDeviceSelector) masterChannel).setHiddenSelectorState(false);
            }
        }

        ((DefaultSoundChannel) sysChannel).setEnabled(activeChannel == null);
    }

    void updateApplicationChannels(String newType, SoundChannel newch) {
        boolean found = false;

        // An app type already present keeps its stack position when its channel changes, so asking
        // again does not move it to the top. For example, with A:media under B:ringtone, A
        // switching to communication leaves ringtone active.
        for(int i = 0; i < applicationChannels.size(); i++) {
            ApplicationChannel ach = (ApplicationChannel) applicationChannels.elementAt(i);
            if(ach.appType.equals(newType)) {
                if(newch == null) {
                    applicationChannels.remove(i);
                } else {
                    ach.channel = newch;
                }
                found = true;
                break;
            }
        }
        if(!found && newch != null) {
            applicationChannels.push(new ApplicationChannel(newType, newch));
        }
    }

    /**
     * Pairs an application type with the channel it requested.
     */
    class ApplicationChannel {
        String appType;
        SoundChannel channel;

        ApplicationChannel(String appType, SoundChannel channel) {
            this.appType = appType;
            this.channel = channel;
        }

        public String toString() {
            return appType + ":" + channel;
        }
    }

}
