/*
 * Holds nineteen constant resource identifiers, stringIdA through stringIdS. Their values run
 * consecutively, each one above the last, from the first value to the eighteenth step after it.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsD {
    /**
     * The private constructor blocks instances, so the constants can only be reached as static
     * fields through the class name.
     */
    private ResourceIdsD() {
    }

    public static final int stringIdA = 0x7f040000;
    public static final int stringIdB = 0x7f040001;
    public static final int stringIdC = 0x7f040002;
    public static final int stringIdD = 0x7f040003;
    public static final int stringIdE = 0x7f040004;
    public static final int stringIdF = 0x7f040005;
    public static final int stringIdG = 0x7f040006;
    public static final int stringIdH = 0x7f040007;
    public static final int stringIdI = 0x7f040008;
    public static final int stringIdJ = 0x7f040009;
    public static final int stringIdK = 0x7f04000a;
    public static final int stringIdL = 0x7f04000b;
    public static final int stringIdM = 0x7f04000c;
    public static final int stringIdN = 0x7f04000d;
    public static final int stringIdO = 0x7f04000e;
    public static final int stringIdP = 0x7f04000f;
    public static final int stringIdQ = 0x7f040010;
    public static final int stringIdR = 0x7f040011;
    public static final int stringIdS = 0x7f040012;
}
