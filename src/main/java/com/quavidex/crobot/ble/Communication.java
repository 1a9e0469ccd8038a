/*
 * Maps each robot address to its ready channel. BleApi adds a channel once services are discovered
 * and removes it on disconnect.
 */
package com.quavidex.crobot.ble;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The ready links, by robot address. */
public class Communication {
    private final Map<String, CommunicationChannelBean> mChannels = new ConcurrentHashMap<>();

    public CommunicationChannelBean getCommunicationChannel(String addr) {
        // A null address returns null here, because ConcurrentHashMap rejects null keys.
        return addr == null ? null : mChannels.get(addr);
    }

    void putCommunicationChannel(String addr, CommunicationChannelBean channel) {
        mChannels.put(addr, channel);
    }

    void removeCommunicationChannel(String addr) {
        mChannels.remove(addr);
    }
}
