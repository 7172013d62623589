package com.ibm.workflow.util.msg;

//----------------------------------------------------------------------
//
// Requester: the requester class that BasicSchema names
//
//----------------------------------------------------------------------

public class Requester {
}
