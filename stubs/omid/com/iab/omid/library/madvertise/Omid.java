// Stand-in for the open measurement SDK, which no package registry serves: the one member the
// SDK calls. It measures nothing.
package com.iab.omid.library.madvertise;

public final class Omid {

    private Omid() {
    }

    public static String getVersion() {
        // A fixed string here, while the real Omid reports its library's version.
        return "1.0.0-stand-in";
    }
}
