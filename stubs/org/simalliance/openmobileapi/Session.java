/*
 * Stand-in for org.simalliance.openmobileapi.Session (SIMalliance Open Mobile API, not served):
 * a session with the stand-in SIM card. openLogicalChannel opens a logical channel on the card
 * and selects the applet there, as MANAGE CHANNEL and SELECT would.
 */
package org.simalliance.openmobileapi;

import com.valrevia.sim.card.SimCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class Session {
    private final Reader reader;
    private final SimCard card;
    private final List<Channel> channels = new ArrayList<>();
    private boolean closed;

    Session(Reader reader, SimCard card) {
        this.reader = reader;
        this.card = card;
    }

    public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        int number = card.openLogicalChannel();
        if (number < 0) {
            throw new IOException("no free logical channel");
        }
        byte[] selectResponse = card.select(number, aid);
        if (selectResponse == null) {
            card.closeLogicalChannel(number);
            throw new NoSuchElementException("applet not found on the card");
        }
        Channel channel = new Channel(this, card, number, selectResponse);
        channels.add(channel);
        return channel;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        for (Channel channel : new ArrayList<>(channels)) {
            channel.close();
        }
        channels.clear();
        closed = true;
    }
}
