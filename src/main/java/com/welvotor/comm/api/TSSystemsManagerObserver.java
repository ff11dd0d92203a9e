package com.welvotor.comm.api;

/**
 * Receives each newly detected system.
 */
public interface TSSystemsManagerObserver
{
  void onSystemDetected(TSSystem i_pSystem);
}
