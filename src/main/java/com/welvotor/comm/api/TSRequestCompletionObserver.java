package com.welvotor.comm.api;

/**
 * Receives the response of a request sent with TSSystem.sendRequest.
 */
public interface TSRequestCompletionObserver
{
  void onRequestCompleted(TSResponse i_pResponse);
}
