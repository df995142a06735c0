package com.elrizo.protector.junkcode;

public class JunkClass963 {
    /**
     * Always throws, with no message, so this method never returns normally.
     */
    public void throwNpe() { throw new NullPointerException(); }

    public void exitQuietly() {
        System.exit(0);
    }

    public void exitNow() {
        System.exit(0);
    }
}
