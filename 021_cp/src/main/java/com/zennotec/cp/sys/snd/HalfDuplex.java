/*
 * Names event keys, a UDP port and system property keys for a half-duplex sound mode. The two
 * methods start and stop that mode.
 */
package com.zennotec.cp.sys.snd;

public interface HalfDuplex {

    String MIC_CHANGED_EVENT = "MIC_CHANGED";

    String SPEAKER_CHANGED_EVENT = "SPEAKER_CHANGED";

    String VALUE_PROPERTY = "value";

    /**
     * This port is a fixed constant, separate from the property key HALF_DUPLEX_PORT.
     */
    int UDP_MONITOR_PORT = 55552;

    String HALF_DUPLEX_SUPPORT = "bje.cp.av.hd";

    String HALF_DUPLEX_MAX_LEVEL = "bje.cp.av.hd.max";

    String HALF_DUPLEX_MIN_LEVEL = "bje.cp.av.hd.min";

    String HALF_DUPLEX_SIZE = "bje.cp.av.hd.size";

    String HALF_DUPLEX_PORT = "bje.cp.av.hd.port";

    // 短语启停模式系统属性最小工作队列字段
    String HALF_DUPLEX_MIN_QUEUE = "bje.cp.av.hd.queue.min";

    public void startHalfDuplex();

    public void stopHalfDuplex();
}
