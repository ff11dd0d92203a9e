package com.welvotor.comm.api;

/**
 * One step of a response, with its own status and named parameters. A missing parameter and a
 * parameter whose value is empty both read back as an empty string.
 */
public class TSResponseStep
{  
  private TSResponseStep()
  {  
  }

  /**
   * @return The status of the step, ie. RS_OK, etc.
   */
  public native int getStatus();

  /**
   * @return A message indicating why the step returned the status via getStatus(), such as when an error occurs because a MAC address is not valid.
   */
  public native String getStatusMessage();
  
  
  /**
   * @return The number of parameters in the response step
   */
  public native int getParameterCount();

  /**
   * 
   * @param i_nIndex The index of the parameter
   * @return The name of the parameter at the index.  If the index is out of range then an empty string is returned.
   */
  public native String getParameterName(int i_nIndex);


  /**
   * @param i_sParamName The name of the parameter to get the value of
   * @return The value of the parameter with the matching name or an empty string if a parameter does not exist with the i_sParamName value provided.
   */
  public native String getParameterValue(String i_sParamName);

  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  
  private String sRespStepObj;


}
