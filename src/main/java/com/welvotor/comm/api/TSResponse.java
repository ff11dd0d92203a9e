package com.welvotor.comm.api;

/**
 * Read-only result of a request. The status codes below also apply to each TSResponseStep.
 */
public class TSResponse
{
  /**
   * When the response status is ok the request was successful
   */
  public static final int RS_OK 		 = 0;
  
  /**
   * A pending response includes at least one response step which indicates
   * it is pending.
   * Only used for asynchronous status requests, such as getting the preset state
   * while the sequence runs.  */
  public static final int RS_PENDING     = 1;  
  
  /**
   * A busy response indicates that another sequence is already running.
   * This status is only returned if the sequence was started in TSR_NOWAIT mode
   * (ie. didn't wait for previous request to finish)*/
  public static final int RS_BUSY 		 = 2;	
  
  /**
   * The general error status
   */
  public static final int RS_ERROR 		 = 3;		
  
  /**
   * The response timed out before completion
   */
  public static final int RS_TIMEOUT 	 = 4;  	
  
  /**
   * The responsed was cancled, such as when a system is disconnected
   */
  public static final int RS_CANCELED	 = 5;  
    
  /**
   * Created only by native code, such as TSSystem.sendRequestSynchronous.
   */
  private TSResponse()
  {    
  }
  
  /**
   * 
   * @return The response status, such as RS_OK, RS_TIMEOUT, etc.
   */
  public native int getStatus();
  
  /**
   * 
   * @return Indicates the reason for a status response such as RS_ERROR.
   */
  public native String getStatusMessage();
  
  /**
   * 
   * @return The number of steps in the response
   */
  public native int getStepCount();
  
  /**
   * 
   * @param i_nIndex The index of the step to return
   * @return The step in the response
   */
  public native TSResponseStep getStep(int i_nIndex);
  
  /**
   * Every wrapper class loads both libraries, so whichever class is used first can call its native
   * methods. A repeated load of the same library is ignored.
   */
  static
  {
	System.loadLibrary("dnssd"); 
    System.loadLibrary("TSCommAPI"); 
  }
  
  @Override
  public void finalize()
  {
	  release();
  }
	
  private native void release();
  
  
  private String sRespObj;
}
