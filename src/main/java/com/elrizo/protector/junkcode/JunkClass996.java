package com.elrizo.protector.junkcode;

public class JunkClass996 {
    /**
     * Exits the JVM with success status 0, so nothing after this call runs.
     */
    public void exitLater() {
        System.exit(0);
    }

    public void throwNpe() { throw new NullPointerException(); }
}
