package com.ibm.workflow.util.concurrent;

/**
 * The pool that runs a responder's tasks.
 */
public class PooledExecutor extends EDU.oswego.cs.dl.util.concurrent.PooledExecutor
{
   public PooledExecutor(int maxPoolSize)
   {
      // maxPoolSize caps how many threads run tasks at once.
      super(maxPoolSize);
   }
}
