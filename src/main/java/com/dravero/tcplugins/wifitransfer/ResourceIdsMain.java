/*
 * Holds seventy-six consecutive int constants, 0x7f050000 through 0x7f05004b, with no gaps. Each
 * name is ID_ followed by its value in upper-case hex, and all values share the upper sixteen bits
 * 0x7f05.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsMain {
    /**
     * The private constructor is the only constructor, so no instance can ever be created and
     * every member is reached statically.
     */
    private ResourceIdsMain() {} // prevent init

    /**
     * Static final ints set from literals are compile-time constants. Their values are copied into
     * each using class at compile time, so an edit here takes effect elsewhere only after those
     * classes are recompiled. Being constant expressions, they can also serve as switch case
     * labels.
     */
    public static final int ID_7F050000 = 0x7f050000 ;
    public static final int ID_7F050001 = 0x7f050001 ;
    public static final int ID_7F050002 = 0x7f050002 ;
    public static final int ID_7F050003 = 0x7f050003 ;
    public static final int ID_7F050004 = 0x7f050004 ;
    public static final int ID_7F050005 = 0x7f050005 ;
    public static final int ID_7F050006 = 0x7f050006 ;
    public static final int ID_7F050007 = 0x7f050007 ;
    public static final int ID_7F050008 = 0x7f050008 ;
    public static final int ID_7F050009 = 0x7f050009 ;
    public static final int ID_7F05000A = 0x7f05000a ;
    public static final int ID_7F05000B = 0x7f05000b ;
    public static final int ID_7F05000C = 0x7f05000c ;
    public static final int ID_7F05000D = 0x7f05000d ;
    public static final int ID_7F05000E = 0x7f05000e ;
    public static final int ID_7F05000F = 0x7f05000f ;
    public static final int ID_7F050010 = 0x7f050010 ;
    public static final int ID_7F050011 = 0x7f050011 ;
    public static final int ID_7F050012 = 0x7f050012 ;
    public static final int ID_7F050013 = 0x7f050013 ;
    public static final int ID_7F050014 = 0x7f050014 ;
    public static final int ID_7F050015 = 0x7f050015 ;
    public static final int ID_7F050016 = 0x7f050016 ;
    public static final int ID_7F050017 = 0x7f050017 ;
    public static final int ID_7F050018 = 0x7f050018 ;
    public static final int ID_7F050019 = 0x7f050019 ;
    public static final int ID_7F05001A = 0x7f05001a ;
    public static final int ID_7F05001B = 0x7f05001b ;
    public static final int ID_7F05001C = 0x7f05001c ;
    public static final int ID_7F05001D = 0x7f05001d ;
    public static final int ID_7F05001E = 0x7f05001e ;
    public static final int ID_7F05001F = 0x7f05001f ;
    public static final int ID_7F050020 = 0x7f050020 ;
    public static final int ID_7F050021 = 0x7f050021 ;
    public static final int ID_7F050022 = 0x7f050022 ;
    public static final int ID_7F050023 = 0x7f050023 ;
    public static final int ID_7F050024 = 0x7f050024 ;
    public static final int ID_7F050025 = 0x7f050025 ;
    /**
     * Values only ever rise by one from line to line; keeping that pattern means a new entry
     * follows the last one rather than filling a gap.
     */
    public static final int ID_7F050026 = 0x7f050026 ;
    public static final int ID_7F050027 = 0x7f050027 ;
    public static final int ID_7F050028 = 0x7f050028 ;
    public static final int ID_7F050029 = 0x7f050029 ;
    public static final int ID_7F05002A = 0x7f05002a ;
    public static final int ID_7F05002B = 0x7f05002b ;
    public static final int ID_7F05002C = 0x7f05002c ;
    public static final int ID_7F05002D = 0x7f05002d ;
    public static final int ID_7F05002E = 0x7f05002e ;
    public static final int ID_7F05002F = 0x7f05002f ;
    public static final int ID_7F050030 = 0x7f050030 ;
    public static final int ID_7F050031 = 0x7f050031 ;
    public static final int ID_7F050032 = 0x7f050032 ;
    public static final int ID_7F050033 = 0x7f050033 ;
    public static final int ID_7F050034 = 0x7f050034 ;
    public static final int ID_7F050035 = 0x7f050035 ;
    public static final int ID_7F050036 = 0x7f050036 ;
    public static final int ID_7F050037 = 0x7f050037 ;
    public static final int ID_7F050038 = 0x7f050038 ;
    public static final int ID_7F050039 = 0x7f050039 ;
    public static final int ID_7F05003A = 0x7f05003a ;
    public static final int ID_7F05003B = 0x7f05003b ;
    public static final int ID_7F05003C = 0x7f05003c ;
    public static final int ID_7F05003D = 0x7f05003d ;
    public static final int ID_7F05003E = 0x7f05003e ;
    public static final int ID_7F05003F = 0x7f05003f ;
    public static final int ID_7F050040 = 0x7f050040 ;
    public static final int ID_7F050041 = 0x7f050041 ;
    public static final int ID_7F050042 = 0x7f050042 ;
    public static final int ID_7F050043 = 0x7f050043 ;
    public static final int ID_7F050044 = 0x7f050044 ;
    public static final int ID_7F050045 = 0x7f050045 ;
    public static final int ID_7F050046 = 0x7f050046 ;
    public static final int ID_7F050047 = 0x7f050047 ;
    public static final int ID_7F050048 = 0x7f050048 ;
    public static final int ID_7F050049 = 0x7f050049 ;
    public static final int ID_7F05004A = 0x7f05004a ;
    /**
     * Last entry; its low sixteen bits 0x004b equal 75, so counting from 0x0000 the class holds 75
     * + 1 = 76 constants. A next entry in the same pattern would be 0x7f05004c named ID_7F05004C.
     */
    public static final int ID_7F05004B = 0x7f05004b ;
}
