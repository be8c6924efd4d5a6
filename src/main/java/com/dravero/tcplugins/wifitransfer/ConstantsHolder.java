package com.dravero.tcplugins.wifitransfer;

/**
 * Holds no members; the private constructor prevents instances.
 */
public final class ConstantsHolder {
  private ConstantsHolder() {
  }
}
