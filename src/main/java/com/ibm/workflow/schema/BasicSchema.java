package com.ibm.workflow.schema;

import java.io.IOException;

//----------------------------------------------------------------------
//
// BasicSchema
//
//----------------------------------------------------------------------

public final class BasicSchema extends Schema {
  /**
   * Cache for the requester class, filled on the first call to getRequesterClass. The check and
   * the assignment are not synchronized, so two threads may both load it; both get the same Class
   * object from Class.forName.
   */
  static Class requesterClass;

  //------------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------------
  public BasicSchema(Container host) throws IOException, InterruptedException
  { super(host); }

  //------------------------------------------------------------------
  // Default Namespace
  //------------------------------------------------------------------
  public final String getDefaultNamespace()
  { return "http://ibm.com/workflow/schema/"; }

  //------------------------------------------------------------------
  // Hidden Namespace
  //------------------------------------------------------------------
  public final String getHiddenNamespace()
  { return null; }

  //------------------------------------------------------------------
  // Requester Class
  //------------------------------------------------------------------
  public final Class getRequesterClass()
  { return requesterClass == null ? (requesterClass = loadClass("com.ibm.workflow.util.msg.Requester")) : requesterClass; }

  //------------------------------------------------------------------
  // Facade Exception
  //------------------------------------------------------------------
  public final Class getFacadeException()
  { return null; }

  //------------------------------------------------------------------
  // Port Attributes
  //------------------------------------------------------------------
  public final String[] getPortAttributes()
  { return null; }

  //------------------------------------------------------------------
  // Type Attributes
  //------------------------------------------------------------------
  public final String[] getTypeAttributes()
  { return null; }

  //------------------------------------------------------------------
  // Enum Attributes
  //------------------------------------------------------------------
  public final String[] getEnumAttributes()
  { return null; }

  //------------------------------------------------------------------
  // Load a class
  //------------------------------------------------------------------
  static Class loadClass(String className)
  { try
    { return Class.forName(className); }
    catch (ClassNotFoundException e)
    { throw new NoClassDefFoundError(e.getMessage()); }
  }
}
