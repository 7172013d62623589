/*
 * Holds the context of one job as plain strings, with two nested records for process and activity
 * details. Each value is set and read through its own getter and setter, and nothing checks or
 * converts the values. Every field starts null until its setter is called. toString gathers all
 * fields into a labeled, multi-line report in three blocks: job descriptors, the underscore-named
 * strings, then the two nested records.
 */
package com.ibm.workflow.schema;

//----------------------------------------------------------------------
//
// ContextData: this is the context data type
//
//----------------------------------------------------------------------

public final class ContextData {
  // Job descriptors
  private String	ActImplCorrelID;
  /**
   * All job descriptors are kept as raw strings, including flag-like values such as
   * InheritEnvironment and StartInForeGround, so callers must parse them themselves.
   */
  private String	Starter;
  private String	ProcTemplID;
  private String	ProgramName;
  private String	ImplementationPlatform;
  private String	PathAndFileName;
  private String	InheritEnvironment;
  private String	StartInForeGround;
  private String	WindowStyle;

  /**
   * These three strings are printed as a block of their own in toString, after a blank line that
   * follows the job descriptors.
   */
  private String	_ACTIVITY;
  private String	_PROCESS;
  private String	_PROCESS_MODEL;

  /**
   * Nested records; when set, toString prints them through their own toString, and otherwise
   * prints a labeled null line in their place.
   */
  private _PROCESS_INFO _PROCESS_INFO;
  private _ACTIVITY_INFO _ACTIVITY_INFO;

  /**
   * Declared last, but toString prints these two right after Starter, so the report order differs
   * from the field order.
   */
  private String	ResponseRequired;
  private String	UserContext;

  public String get_ACTIVITY() {
    return _ACTIVITY;
  }
  public void set_ACTIVITY(String _activity) {
    _ACTIVITY = _activity;
  }
  public _ACTIVITY_INFO get_ACTIVITY_INFO() {
    return _ACTIVITY_INFO;
  }
  public void set_ACTIVITY_INFO(_ACTIVITY_INFO _activity_info) {
    _ACTIVITY_INFO = _activity_info;
  }
  public String get_PROCESS() {
    return _PROCESS;
  }
  public void set_PROCESS(String _process) {
    _PROCESS = _process;
  }
  public _PROCESS_INFO get_PROCESS_INFO() {
    return _PROCESS_INFO;
  }
  public void set_PROCESS_INFO(_PROCESS_INFO _process_info) {
    _PROCESS_INFO = _process_info;
  }
  public String get_PROCESS_MODEL() {
    return _PROCESS_MODEL;
  }
  public void set_PROCESS_MODEL(String _process_model) {
    _PROCESS_MODEL = _process_model;
  }
  public String getActImplCorrelID() {
    return ActImplCorrelID;
  }
  public void setActImplCorrelID(String actImplCorrelID) {
    ActImplCorrelID = actImplCorrelID;
  }
  public String getImplementationPlatform() {
    return ImplementationPlatform;
  }
  public void setImplementationPlatform(String implementationPlatform) {
    ImplementationPlatform = implementationPlatform;
  }
  public String getInheritEnvironment() {
    return InheritEnvironment;
  }
  public void setInheritEnvironment(String inheritEnvironment) {
    InheritEnvironment = inheritEnvironment;
  }
  public String getPathAndFileName() {
    return PathAndFileName;
  }
  public void setPathAndFileName(String pathAndFileName) {
    PathAndFileName = pathAndFileName;
  }
  public String getProcTemplID() {
    return ProcTemplID;
  }
  public void setProcTemplID(String procTemplID) {
    ProcTemplID = procTemplID;
  }
  public String getProgramName() {
    return ProgramName;
  }
  public void setProgramName(String programName) {
    ProgramName = programName;
  }
  public String getResponseRequired() {
    return ResponseRequired;
  }
  public void setResponseRequired(String responseRequired) {
    ResponseRequired = responseRequired;
  }
  public String getStarter() {
    return Starter;
  }
  public void setStarter(String starter) {
    Starter = starter;
  }
  public String getStartInForeGround() {
    return StartInForeGround;
  }
  public void setStartInForeGround(String startInForeGround) {
    StartInForeGround = startInForeGround;
  }
  public String getUserContext() {
    return UserContext;
  }
  public void setUserContext(String userContext) {
    UserContext = userContext;
  }
  public String getWindowStyle() {
    return WindowStyle;
  }
  public void setWindowStyle(String windowStyle) {
    WindowStyle = windowStyle;
  }

  /**
   * Builds the report by concatenating one "label : value" line per field, with labels padded to a
   * shared column. A null string field prints as the text "null", because string concatenation
   * turns a null reference into "null".
   */
  public String toString() {
       String str = "ContextData:\n";
       str = str.concat( "ActImplCorrelID        : " + ActImplCorrelID + "\n");
       str = str.concat( "Starter                : " + Starter + "\n");
       str = str.concat( "ResponseRequired       : " + ResponseRequired + "\n");
       str = str.concat( "UserContext            : " + UserContext + "\n");
       str = str.concat( "ProcTemplID            : " + ProcTemplID + "\n");
       str = str.concat( "ProgramName            : " + ProgramName + "\n");
       str = str.concat( "ImplementationPlatform : " + ImplementationPlatform + "\n");
       str = str.concat( "PathAndFileName        : " + PathAndFileName + "\n");
       str = str.concat( "InheritEnvironment     : " + InheritEnvironment + "\n");
       str = str.concat( "StartInForeGround      : " + StartInForeGround + "\n");
       str = str.concat( "WindowStyle            : " + WindowStyle + "\n");

       str = str.concat( "\n" );
       str = str.concat( "_ACTIVITY              : " + _ACTIVITY + "\n");
       str = str.concat( "_PROCESS               : " + _PROCESS + "\n");
       str = str.concat( "_PROCESS_MODEL         : " + _PROCESS_MODEL + "\n");

       str = str.concat( "\n" );
       // The explicit branch keeps the label on a null line; concatenating a null record directly
       // would print a bare "null" with no label.
       if ( _PROCESS_INFO != null ){
         // The nested toString already ends in a newline, so the added "\n" leaves a blank line
         // after the record before the next block.
         str = str.concat( _PROCESS_INFO + "\n" );
       }
       else{
         str = str.concat( "_PROCESS_INFO          : null"+"\n" );
       }
       if ( _ACTIVITY_INFO != null ){
         str = str.concat( _ACTIVITY_INFO + "\n" );
       }
       else{
         str = str.concat( "_ACTIVITY_INFO         : null"+"\n" );
       }
       return str;
  }
}
