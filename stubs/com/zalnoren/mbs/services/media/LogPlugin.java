// Stand-in for com.zalnoren.mbs.services.media.LogPlugin (maker's media service): a plug-in that is given the log of
// the bundle that offers it.
package com.zalnoren.mbs.services.media;

import com.zalnoren.util.ref.Log;

public interface LogPlugin {

    void setLog(Log log);
}
