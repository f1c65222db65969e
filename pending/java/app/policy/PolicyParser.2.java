/*
 * Turns JSON text into a Policy through PolicyDecoder, and also holds two fixed MAC sets and a MAC
 * pattern.
 */
package app.policy;

import java.util.Set;

import org.json.JSONObject;

import base.BackgroundScheduler;
import decode.PolicyDecoder;

/** Parses a policy from JSON text; returns null when the text can't be parsed. */
public abstract class PolicyParser {

    public static final Set<String> trustedMacs = BackgroundScheduler.setOf("00:00:5e:00:53:01");

    public static final Set<String> blockedMacs = BackgroundScheduler.setOf("00:00:5e:00:53:02");

    /** A lower-case, colon-separated MAC address. */
    public static final Z0.m_2 macPattern = new Z0.m_2("^([0-9a-f]{2}:){5}[0-9a-f]{2}$");

    /**
     * JSON syntax errors and decoder failures are caught together. The result is null when fail is
     * a J0.c_2, and the decoded Policy otherwise.
     */
    public static Policy parse(String jsonText) {
        Object fail;
        try {
            fail = PolicyDecoder.decodePolicy(new JSONObject(jsonText));
        } catch (Throwable th) {
            fail = r0.f_2.l(th);
        }
        return (Policy) (fail instanceof J0.c_2 ? null : fail);
    }
}
