package com.bratevik.carecontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String GENERAL="com.bratevik.permission.GENERAL";
  }
}
