/*
 * Stand-in for the licence key class that a registered copy of the library
 * ships with. The real key can't be had, so this one holds no valid key: its
 * registration string is an unregistered copy's, and the key is not derived
 * from it, so Jimi's check fails. doNag() only tells so; doInvalid() refuses.
 */
package unnamed;

import com.cylelia.jimi.JimiException;

public class JimiKey {

    /** An unregistered copy: licence period 0-0, in the form Jimi parses. */
    public static final String registrationInfo;

    /** Not a key for the string above: the check against it fails. */
    public static final String instantiationKey;

    // Assigned here rather than as constants, so that javac does not copy them
    // into Jimi and the key class a registered copy ships with is the one read.
    static {
        registrationInfo = "Jimi Unregistered License 0-0 not registered";
        instantiationKey = "--------------------------------------------------------------";
    }

    private static boolean nagged = false;

    /** Tells once that this copy is not registered. */
    public static synchronized void doNag() {
        if (!nagged) {
            nagged = true;
            System.err.println("This copy of Jimi is not registered.");
        }
    }

    /** Refuses: there is no valid key. */
    public static void doInvalid() throws JimiException {
        throw new JimiException("Invalid Jimi key: this copy is not registered");
    }
}
