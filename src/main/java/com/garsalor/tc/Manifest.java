/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.garsalor.tc;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.garsalor.tc.permission.C2D_MESSAGE";
  }
}
