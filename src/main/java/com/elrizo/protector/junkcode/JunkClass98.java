package com.elrizo.protector.junkcode;

public class JunkClass98 {
    public void exitCleanly() {
        System.exit(0);
    }

    /**
     * Throws every time, giving callers a NullPointerException with no message.
     */
    public void throwNpe() { throw new NullPointerException(); }
}
