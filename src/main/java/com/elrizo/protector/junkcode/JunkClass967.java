package com.elrizo.protector.junkcode;

public class JunkClass967 {
    /**
     * Shutdown hooks still run, but this method never returns to its caller.
     */
    public void exitSession() {
        System.exit(0);
    }

    public void throwNpe() { throw new NullPointerException(); }
}
