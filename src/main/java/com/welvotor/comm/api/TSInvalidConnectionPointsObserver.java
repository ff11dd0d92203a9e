package com.welvotor.comm.api;

/**
 * Receives the whole list of invalid connection points whenever it changes.
 */
public interface TSInvalidConnectionPointsObserver
{
  void onInvalidConnectionPointsChanged(InvalidConnectionPoint[] i_pPoints);
}
