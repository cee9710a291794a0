/*
 * Holds the package's custom permission name as a compile-time constant.
 */
package com.melvaro.ebola;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.melvaro.ebola.permission.C2D_MESSAGE";
  }
}
