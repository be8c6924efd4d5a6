package com.dravero.tcplugins.wifitransfer;

/**
 * Drawable resource id constants 0x7f080000 and 0x7f080001; each value must match the resource
 * table.
 */
public final class ResourceIdsDrawables {

  private ResourceIdsDrawables() {} // private c'tor to prevent init

  public static final int ID_7F080000 = 0x7f080000 ;
  public static final int ID_7F080001 = 0x7f080001 ;

}
