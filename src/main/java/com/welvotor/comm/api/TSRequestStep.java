package com.welvotor.comm.api;

/**
 * Steps are obtained from TSRequest.addRequestStep. Each addParameter returns this step, so calls
 * can be chained.
 */
public class TSRequestStep
{
  private TSRequestStep()
  {
  }
  
  /**
   * Adds a parameter into the step.  These are optional.  If the parameter already exists for the step then its value is overwritten with i_sValue
   * @param i_sKey The parameter name.  Eg. MAC
   * @param i_sValue The parameter value
   * @return This object
   */
  public TSRequestStep addParameter(String i_sKey, String i_sValue)
  {
    // Defaults to the strict SET behaviour, with the flag set to false.
    return addParameter(i_sKey, i_sValue, false);
  }
  
  /**
   * Adds a parameter into the step.  These are optional.  If the parameter already exists for the step then its value is overwritten with i_sValue
   * @param i_sKey The parameter name.  Eg. MAC
   * @param i_sValue The parameter value
   * @param i_bSetIsAcceptable Indicates flexible SET API or not (default is not flexible).  Only apply for SET API.
   * @return This object
   */
  public native TSRequestStep addParameter(String i_sKey, String i_sValue, boolean i_bSetIsAcceptable);
  
  
  private String sReqStepObj;
}
