package com.elrizo.protector.junkcode;

public class JunkClass976 {
    /**
     * Terminates the process with status 0, so this call never returns.
     */
    public void exitFirst() {
        System.exit(0);
    }

    public void exitSecond() {
        System.exit(0);
    }

    public void throwNpe() { throw new NullPointerException(); }
}
