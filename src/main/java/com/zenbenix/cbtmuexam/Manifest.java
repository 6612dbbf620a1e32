/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.zenbenix.cbtmuexam;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.zenbenix.cbtmuexam.permission.C2D_MESSAGE";
  }
}
