/*
 * Holds fifteen consecutive int constants, 0x7f060000 to 0x7f06000e, each named ID_ plus its value
 * in upper-case hex; the class cannot be instantiated.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsExtra1 {

  private ResourceIdsExtra1() {} // private c'tor to prevent init

  /**
   * These static final literals are compile-time constants, so using classes get the value inlined
   * and must be recompiled if a value here changes.
   */
  public static final int ID_7F060000 = 0x7f060000 ;
  public static final int ID_7F060001 = 0x7f060001 ;
  public static final int ID_7F060002 = 0x7f060002 ;
  public static final int ID_7F060003 = 0x7f060003 ;
  public static final int ID_7F060004 = 0x7f060004 ;
  public static final int ID_7F060005 = 0x7f060005 ;
  public static final int ID_7F060006 = 0x7f060006 ;
  public static final int ID_7F060007 = 0x7f060007 ;
  public static final int ID_7F060008 = 0x7f060008 ;
  public static final int ID_7F060009 = 0x7f060009 ;
  public static final int ID_7F06000A = 0x7f06000a ;
  public static final int ID_7F06000B = 0x7f06000b ;
  public static final int ID_7F06000C = 0x7f06000c ;
  public static final int ID_7F06000D = 0x7f06000d ;
  /**
   * Last entry; its low bits 0x000e equal 14, so counting from 0x0000 the class holds 14 + 1 = 15
   * constants.
   */
  public static final int ID_7F06000E = 0x7f06000e ;

}
