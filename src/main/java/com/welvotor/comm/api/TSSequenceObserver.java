package com.welvotor.comm.api;

/**
 * Receives each progress response (RS_PENDING) of a running sequence.
 */
public interface TSSequenceObserver
{
  void onSequenceProgress(TSResponse i_pResponse);
}
