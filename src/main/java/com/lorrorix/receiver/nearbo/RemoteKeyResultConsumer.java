/*
 * Adapts a Consumer callback to RemoteTargetChannel.dispatchKeyExecuted, replaying the channel,
 * key, sequence, phone timestamp and receive time captured when the key was sent for execution.
 */
package com.lorrorix.receiver.nearbo;

import java.util.function.Consumer;

public final class RemoteKeyResultConsumer implements Consumer {
    final RemoteTargetChannel channel;

    final String key;

    final long seq;

    final long phoneTs;

    final long at;

    public RemoteKeyResultConsumer(RemoteTargetChannel channel, String key, long seq, long phoneTs, long at) {
        this.channel = channel;
        this.key = key;
        this.seq = seq;
        this.phoneTs = phoneTs;
        this.at = at;
    }

    @Override
    public void accept(Object arg) {
        // The argument is cast to RemoteExecutor.KeyResult, and a null result is passed through
        // unchanged.
        RemoteTargetChannel.dispatchKeyExecuted(this.channel, this.key, this.seq, this.phoneTs, this.at,
                (RemoteExecutor.KeyResult) arg);
    }
}
