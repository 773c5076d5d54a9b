/*
 * Stand-in for org.simalliance.openmobileapi.Reader (SIMalliance Open Mobile API, not served):
 * one slot of the stand-in SEService, holding the stand-in SIM card.
 */
package org.simalliance.openmobileapi;

import com.valrevia.sim.card.SimCard;

import java.io.IOException;

public class Reader {
    private final SEService service;
    private final String name;
    private final SimCard card;

    Reader(SEService service, String name, SimCard card) {
        this.service = service;
        this.name = name;
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public Session openSession() throws IOException {
        if (card == null) {
            throw new IOException("no secure element present");
        }
        return new Session(this, card);
    }
}
