package com.welvotor.comm.api;

/**
 * Receives the events of the system it is set on with TSSystem.setSystemObserver.
 */
public interface TSSystemObserver
{
  void onSystemEvent(TSSystem i_pSystem, TSSystemEvent i_pEvent);
}
