/*
 * Holds one hundred and seven consecutive int constants, 0x7f090000 through 0x7f09006a, with no
 * gaps. Each name is ID_ followed by its value in upper-case hex, and all values share the upper
 * sixteen bits 0x7f09.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsMisc {

  /**
   * With the private constructor as the only constructor, no instance can be created; members are
   * used statically.
   */
  private ResourceIdsMisc() {} // private c'tor to prevent init

  /**
   * Compile-time constants: each value is inlined into the classes that use it, so changing a
   * value here requires recompiling those classes too. Being constant expressions, they are also
   * valid switch case labels.
   */
  public static final int ID_7F090000 = 0x7f090000 ;
  public static final int ID_7F090001 = 0x7f090001 ;
  public static final int ID_7F090002 = 0x7f090002 ;
  public static final int ID_7F090003 = 0x7f090003 ;
  public static final int ID_7F090004 = 0x7f090004 ;
  public static final int ID_7F090005 = 0x7f090005 ;
  public static final int ID_7F090006 = 0x7f090006 ;
  public static final int ID_7F090007 = 0x7f090007 ;
  public static final int ID_7F090008 = 0x7f090008 ;
  public static final int ID_7F090009 = 0x7f090009 ;
  public static final int ID_7F09000A = 0x7f09000a ;
  public static final int ID_7F09000B = 0x7f09000b ;
  public static final int ID_7F09000C = 0x7f09000c ;
  public static final int ID_7F09000D = 0x7f09000d ;
  public static final int ID_7F09000E = 0x7f09000e ;
  public static final int ID_7F09000F = 0x7f09000f ;
  public static final int ID_7F090010 = 0x7f090010 ;
  public static final int ID_7F090011 = 0x7f090011 ;
  public static final int ID_7F090012 = 0x7f090012 ;
  public static final int ID_7F090013 = 0x7f090013 ;
  public static final int ID_7F090014 = 0x7f090014 ;
  public static final int ID_7F090015 = 0x7f090015 ;
  public static final int ID_7F090016 = 0x7f090016 ;
  public static final int ID_7F090017 = 0x7f090017 ;
  public static final int ID_7F090018 = 0x7f090018 ;
  public static final int ID_7F090019 = 0x7f090019 ;
  public static final int ID_7F09001A = 0x7f09001a ;
  public static final int ID_7F09001B = 0x7f09001b ;
  public static final int ID_7F09001C = 0x7f09001c ;
  public static final int ID_7F09001D = 0x7f09001d ;
  public static final int ID_7F09001E = 0x7f09001e ;
  public static final int ID_7F09001F = 0x7f09001f ;
  public static final int ID_7F090020 = 0x7f090020 ;
  public static final int ID_7F090021 = 0x7f090021 ;
  public static final int ID_7F090022 = 0x7f090022 ;
  public static final int ID_7F090023 = 0x7f090023 ;
  public static final int ID_7F090024 = 0x7f090024 ;
  public static final int ID_7F090025 = 0x7f090025 ;
  public static final int ID_7F090026 = 0x7f090026 ;
  public static final int ID_7F090027 = 0x7f090027 ;
  public static final int ID_7F090028 = 0x7f090028 ;
  public static final int ID_7F090029 = 0x7f090029 ;
  public static final int ID_7F09002A = 0x7f09002a ;
  public static final int ID_7F09002B = 0x7f09002b ;
  public static final int ID_7F09002C = 0x7f09002c ;
  public static final int ID_7F09002D = 0x7f09002d ;
  public static final int ID_7F09002E = 0x7f09002e ;
  public static final int ID_7F09002F = 0x7f09002f ;
  public static final int ID_7F090030 = 0x7f090030 ;
  public static final int ID_7F090031 = 0x7f090031 ;
  public static final int ID_7F090032 = 0x7f090032 ;
  public static final int ID_7F090033 = 0x7f090033 ;
  /**
   * Values step by exactly one per line, and each name must keep matching its value digit for
   * digit, so a renamed or renumbered entry breaks the pattern the rest of the class follows.
   */
  public static final int ID_7F090034 = 0x7f090034 ;
  public static final int ID_7F090035 = 0x7f090035 ;
  public static final int ID_7F090036 = 0x7f090036 ;
  public static final int ID_7F090037 = 0x7f090037 ;
  public static final int ID_7F090038 = 0x7f090038 ;
  public static final int ID_7F090039 = 0x7f090039 ;
  public static final int ID_7F09003A = 0x7f09003a ;
  public static final int ID_7F09003B = 0x7f09003b ;
  public static final int ID_7F09003C = 0x7f09003c ;
  public static final int ID_7F09003D = 0x7f09003d ;
  public static final int ID_7F09003E = 0x7f09003e ;
  public static final int ID_7F09003F = 0x7f09003f ;
  public static final int ID_7F090040 = 0x7f090040 ;
  public static final int ID_7F090041 = 0x7f090041 ;
  public static final int ID_7F090042 = 0x7f090042 ;
  public static final int ID_7F090043 = 0x7f090043 ;
  public static final int ID_7F090044 = 0x7f090044 ;
  public static final int ID_7F090045 = 0x7f090045 ;
  public static final int ID_7F090046 = 0x7f090046 ;
  public static final int ID_7F090047 = 0x7f090047 ;
  public static final int ID_7F090048 = 0x7f090048 ;
  public static final int ID_7F090049 = 0x7f090049 ;
  public static final int ID_7F09004A = 0x7f09004a ;
  public static final int ID_7F09004B = 0x7f09004b ;
  public static final int ID_7F09004C = 0x7f09004c ;
  public static final int ID_7F09004D = 0x7f09004d ;
  public static final int ID_7F09004E = 0x7f09004e ;
  public static final int ID_7F09004F = 0x7f09004f ;
  public static final int ID_7F090050 = 0x7f090050 ;
  public static final int ID_7F090051 = 0x7f090051 ;
  public static final int ID_7F090052 = 0x7f090052 ;
  public static final int ID_7F090053 = 0x7f090053 ;
  public static final int ID_7F090054 = 0x7f090054 ;
  public static final int ID_7F090055 = 0x7f090055 ;
  public static final int ID_7F090056 = 0x7f090056 ;
  public static final int ID_7F090057 = 0x7f090057 ;
  public static final int ID_7F090058 = 0x7f090058 ;
  public static final int ID_7F090059 = 0x7f090059 ;
  public static final int ID_7F09005A = 0x7f09005a ;
  public static final int ID_7F09005B = 0x7f09005b ;
  public static final int ID_7F09005C = 0x7f09005c ;
  public static final int ID_7F09005D = 0x7f09005d ;
  public static final int ID_7F09005E = 0x7f09005e ;
  public static final int ID_7F09005F = 0x7f09005f ;
  public static final int ID_7F090060 = 0x7f090060 ;
  public static final int ID_7F090061 = 0x7f090061 ;
  public static final int ID_7F090062 = 0x7f090062 ;
  public static final int ID_7F090063 = 0x7f090063 ;
  public static final int ID_7F090064 = 0x7f090064 ;
  public static final int ID_7F090065 = 0x7f090065 ;
  public static final int ID_7F090066 = 0x7f090066 ;
  public static final int ID_7F090067 = 0x7f090067 ;
  public static final int ID_7F090068 = 0x7f090068 ;
  public static final int ID_7F090069 = 0x7f090069 ;
  /**
   * Last entry; 0x006a equals 106, so counting from 0x0000 the class holds 106 + 1 = 107
   * constants. A next entry in the same pattern would be 0x7f09006b named ID_7F09006B.
   */
  public static final int ID_7F09006A = 0x7f09006a ;

}
