package com.borland.datastore.q2;

/**
 * Descriptions of a statement's parameters; every array is as long as the parameter count.
 */
public class PData {
  public byte[] types;
  public byte[] modes;
  public int[] precision;
  public int[] scales;
  public String[] objectTypenames;
}
