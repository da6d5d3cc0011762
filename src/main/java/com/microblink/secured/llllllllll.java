/*
 * Holds two strings and an int, all set by the constructor and exposed as public mutable fields.
 */
package com.microblink.secured;

public final class llllllllll {
    public String IlIIlllIIl;
    public String lIlIIIIlIl;
    public int lIllIlIlIl;

    public llllllllll(String s, String lIlIIIIlIl, int lIllIlIlIl) {
        this.IlIIlllIIl = s;
        this.lIlIIIIlIl = lIlIIIIlIl;
        this.lIllIlIlIl = lIllIlIlIl;
    }
}
