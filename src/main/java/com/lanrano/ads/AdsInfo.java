/*
 * Immutable descriptor pairing an ad implementation class with its unit id and an isEmpty flag;
 * Admob reads id as its ad unit id. Every public constructor delegates to the private one, leaving
 * bId1 and bId2 at 0 and bIdString null.
 */
package com.lanrano.ads;

public class AdsInfo
{
  /**
   * Empty marker type that restricts which classes adClass can hold.
   */
  public interface AdsInfoInterface { }
  
  public final Class<? extends AdsInfoInterface>  adClass;
  public final String                             id;
  public final int                                bId1;
  public final int                                bId2;
  public final String                             bIdString;
  public final boolean                            isEmpty;
  
  
  public AdsInfo(Class<? extends AdsInfoInterface> newAdClass, String newId)
  {
    this(newAdClass, newId, 0, 0, null, false);
  }
  
  private AdsInfo(Class<? extends AdsInfoInterface> newAdClass, String newId, int newBId1, int newBId2, String newBIdString, boolean newIsEmpty)
  {
    adClass     = newAdClass;
    id          = newId;
    bId1        = newBId1;
    bId2        = newBId2;
    bIdString   = newBIdString;
    isEmpty     = newIsEmpty;
  }
  
  public AdsInfo(Class<? extends AdsInfoInterface> newAdClass, String newId, boolean newIsEmpty)
  {
    this(newAdClass, newId, 0, 0, null, newIsEmpty);
  }
  
  public AdsInfo(Class<? extends AdsInfoInterface> newAdClass, boolean newIsEmpty)
  {
    // The id is null here, so Admob would receive a null ad unit id.
    this(newAdClass, null, 0, 0, null, newIsEmpty);
  }
  
}
