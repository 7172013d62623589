package com.ibm.workflow.util.concurrent;

/**
 * Runs each command in a new thread: a responder's main loop runs in one.
 */
public class ThreadedExecutor extends EDU.oswego.cs.dl.util.concurrent.ThreadedExecutor
{
}
