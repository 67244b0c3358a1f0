/*
 * Runnable that lets Activator.openChannel process one channel on a thread other than the
 * caller's.
 */
package com.zennotec.cp.impl.mprm.logs.agent;

import com.zalnoren.mprm.net.message.Channel;

class ChannelProcessor implements Runnable {

    private Activator parrent;
    private Channel channel;

    ChannelProcessor(Activator parrent, Channel channel) {
        this.parrent = parrent;
        this.channel = channel;
    }

    public void run() {
        parrent.processChannel(channel);
    }

}
