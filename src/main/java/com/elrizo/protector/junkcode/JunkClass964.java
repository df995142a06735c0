package com.elrizo.protector.junkcode;

public class JunkClass964 {
    /**
     * Ends the whole JVM with status 0, so code after this never runs.
     */
    public void exitOnce() {
        System.exit(0);
    }

    public void exitAgain() {
        System.exit(0);
    }

    public void throwNpe() { throw new NullPointerException(); }
}
