/*
 * Stand-in for org.simalliance.openmobileapi.SEService of the SIMalliance Open Mobile API (the
 * phone's smartcard service, not served as a library). It offers one reader, "SIM1", whose card
 * is the stand-in SIM card of this process (com.valrevia.sim.card.SimCard). The card is in this
 * process, so the service is connected at once: serviceConnected runs inside the constructor.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

import com.valrevia.sim.card.SimCard;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers;

    public SEService(Context context, CallBack listener) {
        readers = new Reader[]{new Reader(this, "SIM1", SimCard.getInstance())};
        if (listener != null) {
            listener.serviceConnected(this);
        }
    }

    public Reader[] getReaders() {
        return readers.clone();
    }

    /** Releases the service; the card stays in this process, so nothing else is held. */
    public void shutdown() {
    }
}
