/*
 * Holds a run of public integer constants, each value one above the previous, in order of their
 * names. The private constructor keeps the class from being instantiated, so the constants are
 * only read statically.
 */
package com.dravero.tcplugins.wifitransfer;

public final class StringResourceIds {
  public static final int resource7f0a0000 = 2131361792;
  public static final int resource7f0a0001 = 2131361793;
  public static final int resource7f0a0002 = 2131361794;
  public static final int resource7f0a0003 = 2131361795;
  public static final int resource7f0a0004 = 2131361796;
  public static final int resource7f0a0005 = 2131361797;
  public static final int resource7f0a0006 = 2131361798;
  public static final int resource7f0a0007 = 2131361799;
  public static final int resource7f0a0008 = 2131361800;
  public static final int resource7f0a0009 = 2131361801;
  public static final int resource7f0a000a = 2131361802;
  public static final int resource7f0a000b = 2131361803;
  public static final int resource7f0a000c = 2131361804;
  public static final int resource7f0a000d = 2131361805;
  public static final int resource7f0a000e = 2131361806;
  public static final int resource7f0a000f = 2131361807;
  public static final int resource7f0a0010 = 2131361808;
  public static final int resource7f0a0011 = 2131361809;
  public static final int resource7f0a0012 = 2131361810;

  private StringResourceIds() {
  }
}
