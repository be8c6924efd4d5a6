/*
 * Holds four int constants, 0x7f070000 to 0x7f070003, each named after its own hex value; the
 * private constructor blocks instantiation.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsColors {

  private ResourceIdsColors() {} // private c'tor to prevent init

  public static final int ID_7F070000 = 0x7f070000 ;
  public static final int ID_7F070001 = 0x7f070001 ;
  public static final int ID_7F070002 = 0x7f070002 ;
  public static final int ID_7F070003 = 0x7f070003 ;

}
