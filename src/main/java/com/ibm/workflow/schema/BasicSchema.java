package com.ibm.workflow.schema;

import com.ibm.workflow.util.msg.Requester;

import java.io.IOException;

//----------------------------------------------------------------------
//
// BasicSchema
//
//----------------------------------------------------------------------

public final class BasicSchema extends Schema {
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
  { return Requester.class; }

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
}
