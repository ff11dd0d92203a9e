package com.welvotor.comm.api;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a request as a list of named steps. Get instances from createRequest(), since the
 * constructor is private.
 */
public class TSRequest
{
  /**
   * Request types passed as nRequestType to addRequestStep. Native code reads the raw int, so keep
   * the numbering.
   */
  public static final int RT_GET 			= 0;
  public static final int RT_SET 			= 1;
  public static final int RT_SUB 			= 2;
  public static final int RT_CMD 		 	= 3;
  public static final int RT_START_ASYNC_SEQUENCE 	= 4;
  public static final int RT_STOP_ASYNC_SEQUENCE	= 5;
  
  public static final int RT_UPLOAD_FILE	              = 6;
  public static final int RT_DOWNLOAD_FILE          = 7;
  public static final int RT_CANCEL_UPLOAD          = 8;
  
  public static final int RT_CANCEL_DOWNLOAD        = 9;
  
  public static final int RT_HTTP_DOWNLOAD_FILE   = 10;
  public static final int RT_HTTP_UPLOAD_FILE     = 11;
  
  private TSRequest()
  {
  }
  
  public static native TSRequest createRequest();
    
  public native TSRequestStep addRequestStep(int nRequestType, String sStepName);
  
  public native void setUploadInputStream(InputStream i_pStream);
  
  public native void setDownloadOutputStream(OutputStream i_pStream);
  
  public native void  setSequenceObserver(TSSequenceObserver i_pObserver);
  
  /**
   * The user name for the system.  If not set, 'admin' will be used automatically when needed
   * @param i_sUserName
   */
  public native void setUser(String i_sUserName);
  
  /**
   * The password of the assigned user.  If not set, '1234'
   * will be used automatically when needed
   * @param i_sPassword
   */
  public native void setPassword(String i_sPassword);
  
  static
  {
	System.loadLibrary("dnssd");
    System.loadLibrary("TSCommAPI"); 
  }
  
  /**
   * The native request is freed only when the garbage collector finalizes this object.
   */
  @Override
  public void finalize()
  {
	  release();
  }
	
  private native void release();
  
  //this string (C object) must be closed (released) explicitly
  // by using release() api
  private String sReqObj;
}
