/*
 * Stand-in for org.simalliance.openmobileapi.Channel (SIMalliance Open Mobile API, not served):
 * a logical channel to an applet of the stand-in SIM card. transmit hands each APDU to the card
 * and returns its whole response, data and status word.
 */
package org.simalliance.openmobileapi;

import com.valrevia.sim.card.SimCard;

import java.io.IOException;

public class Channel {
    private final Session session;
    private final SimCard card;
    private final int number;
    private final byte[] selectResponse;
    private boolean closed;

    Channel(Session session, SimCard card, int number, byte[] selectResponse) {
        this.session = session;
        this.card = card;
        this.number = number;
        this.selectResponse = selectResponse;
    }

    public byte[] getSelectResponse() {
        return selectResponse == null ? null : selectResponse.clone();
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        if (command == null || command.length < 4) {
            throw new IllegalArgumentException("command must be at least 4 bytes");
        }
        return card.transmit(number, command);
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            card.closeLogicalChannel(number);
        }
    }
}
