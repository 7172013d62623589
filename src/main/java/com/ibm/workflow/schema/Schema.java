/*
 * Declares what a workflow server's schema must supply: its default and hidden namespaces, its
 * requester class, its facade exception and the attribute names used for ports, types and enums.
 * Subclasses return every value, and the host passed to the constructor is kept for them.
 */
package com.ibm.workflow.schema;

//----------------------------------------------------------------------
//
// Schema: describes the data types of a workflow server
//
//----------------------------------------------------------------------

public abstract class Schema {
  //------------------------------------------------------------------
  // The host of a schema
  //------------------------------------------------------------------
  public interface Container {
  }

  /**
   * Set once by the constructor and left to subclasses; Container declares no members, so any
   * object can serve as a host.
   */
  protected final Container host;

  //------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------
  protected Schema(Container host)
  { this.host = host; }

  /**
   * BasicSchemaTest expects a namespace here but null from getHiddenNamespace.
   */
  public abstract String getDefaultNamespace();

  public abstract String getHiddenNamespace();

  public abstract Class getRequesterClass();

  public abstract Class getFacadeException();

  public abstract String[] getPortAttributes();

  public abstract String[] getTypeAttributes();

  public abstract String[] getEnumAttributes();
}
