package com.selbevia.protocol.session;

/** Result of a four-timestamp time-sync exchange. */
public final class TimeSyncResult {
    private final long t1;
    private final long t2;
    private final long t3;
    private final long t4;
    private final double offsetMillis;
    private final double roundTripMillis;

    public TimeSyncResult(final long t1, final long t2, final long t3, final long t4) {
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
        this.t4 = t4;
        // t1 and t4 are the local send and receive, t2 and t3 the peer's receive and send. For
        // example, 100, 160, 170, 130 gives an offset of 50 and a round trip of 20.
        this.offsetMillis = ((t2 - t1) + (t3 - t4)) / 2.0;
        this.roundTripMillis = (t4 - t1) - (t3 - t2);
    }

    /** Clock offset: peer clock minus local clock, in milliseconds. */
    public double offsetMillis() { return offsetMillis; }

    /** Round-trip time in milliseconds. */
    public double roundTripMillis() { return roundTripMillis; }

    public long t1() { return t1; }
    public long t2() { return t2; }
    public long t3() { return t3; }
    public long t4() { return t4; }
}
