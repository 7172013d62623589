package com.ibm.workflow.util.msg;

import com.ibm.workflow.catalog.upes.Messages;
import com.ibm.workflow.schema.ContextData;
import com.ibm.workflow.schema._ACTIVITY_INFO;
import com.ibm.workflow.schema._PROCESS_INFO;
import com.ibm.workflow.util.concurrent.PooledExecutor;
import com.ibm.workflow.util.concurrent.ThreadedExecutor;
import com.ibm.workflow.util.msg.fmt.ReflectiveFormatter;
import com.ibm.workflow.util.task.Importer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract public class BasicResponder implements Message.Responder
{
   //--------------------------------------------------------------------------
   // Inner classes
   //--------------------------------------------------------------------------

   public interface TaskFactory
   {
      public abstract Task createTask() throws InvocationTargetException;
   }

   public interface FdlGenerator
   {
      public abstract void generateDescription();

      public abstract String generateCategory();

      public abstract void generateParameter(List parameters, boolean flag) throws InvocationTargetException;
   }

   private static class ShutdownHook extends Thread
   {
      private final Message.Responder mr;

      protected ShutdownHook(Message.Responder mr)
      {
         this.mr = mr;
      }

      @Override
      public void run()
      {
         // Runs destroy() when the JVM shuts down so the main thread and running tasks are
         // stopped.
         mr.destroy();
      }
   }

   public abstract TaskFactory getTaskFactory();

   public synchronized void init(Message.Responder.Container host)
      throws InvocationTargetException
   {
      // init and destroy are both synchronized on this responder, so started is read and changed
      // by only one of them at a time.
      if (!started)
      {
         String upesBundle = getResourceBundleName();
         // A subclass returns a bundle name to add its own messages; a missing bundle stops init
         // with InvocationTargetException before anything is started.
         if (upesBundle != null)
         {
            try
            {
               catUpes = ResourceBundle.getBundle(upesBundle);
            }
            catch(MissingResourceException e)
            {
               throw new InvocationTargetException(e);
            }
            if(log.isInfoEnabled()){
               log.info(Messages.get("FMC_STRING_UPES_CORE_CACHE_LOAD", upesBundle));
            }
            Messages.addUpesResourceBundle(catUpes);
         }

         if(log.isInfoEnabled()){
            log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_STARTING"));
         }

         try
         {
            this.host = host;
            Map config = host.getConfiguration();

            // set-up the HTTP proxy
            String proxyHost = (String)config.get("Upes.Http.Proxy.Host");
            String proxyPort = (String)config.get("Upes.Http.Proxy.Port");
            String nonProxyHosts = (String)config.get("Upes.Http.Non.Proxy.Hosts");
            // The proxy is set in the JVM system properties only when both host and port are
            // non-empty, and these properties affect all HTTP connections in the process.
            if (proxyHost != null &&
                proxyHost.length() > 0 &&
                proxyPort != null &&
                proxyPort.length() > 0)
            {
               Properties props = System.getProperties();
               props.put("http.proxyHost", proxyHost);
               props.put("http.proxyPort", proxyPort);
               if (nonProxyHosts != null && nonProxyHosts.length() > 0)
                  props.put("http.nonProxyHosts", nonProxyHosts);
            }

            // create the thread pool
            String poolSize = (String)config.get("Upes.ThreadPool.Size");
            // The pool holds 10 threads when Upes.ThreadPool.Size is absent; a value that is not a
            // number makes parseInt throw NumberFormatException, which is not one of the
            // exceptions caught below.
            pool = new PooledExecutor((poolSize == null) ? 10 : Integer.parseInt(poolSize));

            // create the map of active tasks
            tasks = new HashMap();

            //
            // create the message pipe factory
            //
            Map pipeConfig = new HashMap(config);

            pipeConfig.put("Message.Pipe.Class",
               config.get("Upes.Message.Pipe.Class"));
            
            pipeConfig.put("Queue.Manager",
         		  config.get("Upes.Queue.Manager"));
            pipeConfig.put("Outbound.MQ.Queue.Manager",
                   config.get("Upes.Outbound.MQ.Queue.Manager"));
            pipeConfig.put("Input.MQ.Queue",
       		  config.get("Upes.Input.MQ.Queue"));	
            pipeConfig.put("Outbound.MQ.Queue",
          		  config.get("Upes.Outbound.MQ.Queue"));
            pipeConfig.put("Input.Jms.Queue",
             	config.get("Upes.Input.Jms.Queue"));
            pipeConfig.put("Outbound.Jms.Queue",
             	config.get("Upes.Outbound.Jms.Queue"));
            this.pFactory = new Message.Pipe.Factory(pipeConfig);

            // With waitWhenBlocked, execute() in run() blocks the main loop until a pool thread is
            // free instead of queueing or refusing the task.
            pool.waitWhenBlocked();

            //
            // inform our host that we are starting
            //
            host.onStarted(this);

            //
            // register our shutdown hook
            // and launch our thread
            //
            hook = new ShutdownHook(this);
            Runtime.getRuntime().addShutdownHook(hook);
            // started is set before the main thread launches, so a second call to init logs
            // "already started" instead of building a second pool.
            started = true;
            (new ThreadedExecutor()).execute(this);
         } 
         catch(IOException e){
            throw new InvocationTargetException(e);
         } 
         catch(ClassNotFoundException e){
        	 throw new InvocationTargetException(e);
         } 
         catch (InterruptedException e)
         {
            started = false;
            throw new InvocationTargetException(e);
         }
         finally
         {
            // remove our shutdown hook when the main thread could not be launched
            if (hook != null && !started)
            {
               Runtime.getRuntime().removeShutdownHook(hook);
               hook = null;
            }
         }
      }
      else if(log.isInfoEnabled())
         log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_ALREADY_STARTED"));
   }

   public synchronized void destroy()
   {
      if (started)
      {
         if(log.isInfoEnabled())
            log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_STOPPING"));

         // time to exit
         try
         {
            // The interrupt ends the task loop in run(), and join waits for run() to finish
            // shutting down the tasks and destroying the pipe factory before the host is told we
            // stopped.
            // run() may not have recorded its thread yet
            while (tMain == null)
               Thread.sleep(10);
            tMain.interrupt();
            tMain.join();
         }
         catch (InterruptedException ignored)
         {
         }

         // inform our host that we are done
         host.onStopped(this);

         String upesBundle = getResourceBundleName();
         if (upesBundle != null)
         {
            if(log.isInfoEnabled())
               log.info(Messages.get("FMC_STRING_UPES_CORE_CACHE_UNLOAD", upesBundle));
            // The bundle added in init is removed here only when getResourceBundleName still
            // returns a non-null name.
            Messages.removeUpesResourceBundle(catUpes);
         }
         started = false;
      }
      else if(log.isInfoEnabled())
         log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_ALREADY_STOPPED"));
   }

   public Message.Responder.Container getHost(){
      return host;
   }

   public String getResourceBundleName(){
      return null;
   }

   public final void run()
   {
      // The thread running this loop is recorded so destroy() and failing tasks can interrupt it.
      tMain = Thread.currentThread();
      if(log.isInfoEnabled())
         log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_STARTED"));

      try
      {
         // continuously create new tasks and run them through our thread pool
         for(;;)
            pool.execute(getTaskFactory().createTask());
      }
      catch(InterruptedException xcpt)
      {
         //quiet interruption while we were waiting for new tasks
      }
      catch (InvocationTargetException xcpt)
      {
         if(log.isFatalEnabled())
            log.fatal(Messages.get("FMC_STRING_UPES_CORE_RSPONDER_NO_TASK"), xcpt.getTargetException());
      }

      //
      // our request for new tasks has been interrupted
      // lets ask all our currently running tasks to terminate
      //
      pool.interruptAll();

      //
      // then wait for them to exit
      // we synchronize on our map of active tasks
      // to be notified when any of them just terminated
      //
      synchronized(tasks)
      {
         try
         {
            // The loop checks the size again after every wake-up, because one notify is sent for
            // each finished task and the map may still hold others.
            while (tasks.size() != 0)
               tasks.wait();
         }
         catch (InterruptedException ignored)
         {
         }
      }

      //
      // terminate our message pipe factory
      //
      pFactory.destroyAll();
      if(log.isInfoEnabled())
         log.info(Messages.get("FMC_STRING_UPES_CORE_RESPONDER_STOPPED"));
   }

   // defines common features of tasks running inside a responder.
   abstract public class Task extends ReflectiveFormatter implements Runnable
   {
      //
      // Constructor.
      //
      public Task()
      {
      }

      protected abstract Object makeBean(Element inputData, Map options) throws InvocationTargetException;

      protected abstract Object onMessage(Object inputData, Map options, Message.IntHolder rc) throws Exception;

      /*
       * Asynchronous task.
       */
      public final void run()
      {
         try
         {
            Message.Outbound reqMsg = null;
            Message.Pipe pipe = getPipe();
            // Without a pipe no request can be read, so the outer catch interrupts the main thread
            // and the responder shuts down.
            if (pipe == null){
               throw new InvocationTargetException(new Exception(Messages.get("FMC_ERROR_UPES_CORE_RESPONDER_NO_PIPE")));
            }
            // pipe.read with these arguments returns the next request; the request is then
            // committed, rolled back or replied to on this same thread-local pipe.
            reqMsg = pipe.read(null, false);

            try
            {
               // track this task
               synchronized (BasicResponder.this.tasks)
               {
                  BasicResponder.this.tasks.put(this, Thread.currentThread());
               }

               // grab the XML output of the request
               String requestXmlStr = reqMsg.getPayload();

               /*
                * Expected form of an invocation request:

                    <WfMessage>
                       <WfMessageHeader>
                          <ResponseRequired>Yes/No</ResponseRequired>
                          <UserContext>ContextDataString</UserContext>
                       </WfMessageHeader>
                       <ActivityImplInvoke>
                          <ActImplCorrelID>correlation id</ActImplCorrelID>
                          <Starter>starter user id</Starter>
                          <ProgramID>
                             <ProcTemplID>The process template id</ProcTemplID>
                             <ProgramName>The name of the program</ProgramName>
                          </ProgramID>
                          <ImplementationData>
                             <ImplementationPlatform>NT/UNIX</ImplementationPlatform>
                             <ExeOptions>
                                <PathAndFileName>full path of the exe file</PathAndFileName>
                                <InheritEnvironment>Yes/No</InheritEnvironment>
                                <StartInForeGround>Yes/No</StartInForeGround>
                                <WindowStyle>Normal/Minimized/Maximized/Hidden</WindowStyle>
                             </ExeOptions>
                          </ImplementationData>
                          <ProgramInputData>
                             <_ACTIVITY>the activity template id that has been instantiated</_ACTIVITY>
                             <_PROCESS>the process instance id</_PROCESS>
                             <_PROCESS_MODEL>the process template id</_PROCESS_MODEL>
                             <_PROCESS_INFO> ... </_PROCESS_INFO>
                             <_ACTIVITY_INFO> ... </_ACTIVITY_INFO>
                             <CustomInput>custom input parameter...</CustomInput>
                          </ProgramInputData>
                          <ProgramOutputDataDefaults>
                             <CustomOutput>custom output parameter...</CustomOutput>
                          </ProgramOutputDataDefaults>
                       </ActivityImplInvoke>
                    </WfMessage>
                 */

               // grab the XML doc
               Element rootNode = Message.Utils.newDocument(requestXmlStr).getDocumentElement();

               // look for activity information
               Element invkElement = (Element)rootNode.getElementsByTagName("ActivityImplInvoke").item(0);
               Element expdElement = (Element)rootNode.getElementsByTagName("ActivityExpired").item(0);
               Element termElement = (Element)rootNode.getElementsByTagName("TerminateProgram").item(0);
               Element errorElement = (Element)rootNode.getElementsByTagName("GeneralError").item(0);
               Element correlIDElement = (Element)rootNode.getElementsByTagName("ActImplCorrelID").item(0);
               String messageCorrelID = null;
               // The message is treated as an invocation only when it has both ActivityImplInvoke
               // and ActImplCorrelID; the other kinds are checked below in order: expired or
               // terminate, then GeneralError.
               if (invkElement != null && correlIDElement != null)
               {
                  messageCorrelID = Message.Utils.getChildCharacterData(correlIDElement);
                  if(log.isDebugEnabled()){
                     log.debug("found a ActivityImplInvoke message with CorrelId: " + messageCorrelID);
                     log.debug(reqMsg.getPayload());
                  }

                  // remember the correlation id so that an ActivityExpired or
                  // TerminateProgram message can interrupt this task
                  tCid = messageCorrelID;

                  // see if we are being asked to terminate before continuing
                  if(Thread.currentThread().isInterrupted()){
                     throw new InterruptedException();
                  }
                  
                  Object inputBean = null;
                  // The first element child of ProgramInputData that is not a predefined member
                  // such as _ACTIVITY or _PROCESS_INFO becomes the user's data container passed to
                  // makeBean.
                  Element inputContainer = (Element)rootNode.getElementsByTagName("ProgramInputData").item(0);
                  if(inputContainer != null){
	                  Node node = inputContainer.getFirstChild();
	                  // with no user container among the children, the input data container is null
	                  inputContainer = null;
	                  while(node != null){
		                  if (node.getNodeType() == Node.ELEMENT_NODE && 
		                     !Message.Utils.isPredefinedMember(((Element)node).getTagName()))
		                  {
		                     inputContainer = (Element)node;
		                     break;
		                  }
		                  node = node.getNextSibling();
	                  }
	                  
                  } 
                  else{
                	 log.debug("did not found the ProgramInputData tag, the input data container will be null.");
                	 System.err.println("Did not found the required tag: <ProgramInputData> in the input XML message.");
                     System.err.println("The data input container will be null.");
                     System.err.println("Check your WMQWF XML message.");
                  }

                  // now that we have the data container,
                  // grab the programs's options
                  Map options = new HashMap();
                  // Program parameters are read first, so an Environment entry with the same name
                  // replaces the parameter value in the options map.
                  getParameters(options, rootNode, "ProgramParameters");
                  getParameters(options, rootNode, "Environment");

                  if(log.isDebugEnabled())
                    log.info("call makeBean()");
                  inputBean = makeBean(inputContainer, options);
                  Message.IntHolder rc = new Message.IntHolder(0);

                  if(log.isDebugEnabled())
                  {
                    if(inputBean != null)
                      log.debug("makeBean() comes back with " + inputBean.getClass().getName() + " - " + inputBean.toString());
                    log.debug("call onMessage()");
                  }
                  Object outputBean = onMessage(inputBean, options, rc);
                  if(log.isDebugEnabled() && outputBean != null)
                     log.debug("onMessage() comes back with " + outputBean.getClass().getName() + " - " + outputBean.toString());

                  // see if a response is requested
                  Element responseRequiredElement = (Element)rootNode.getElementsByTagName("ResponseRequired").item(0);
                  String response = null;

                  // see if we are being asked to terminate before continuing
                  if(Thread.currentThread().isInterrupted()){
                     throw new InterruptedException();
                  }

                  // if a response is required...
                  if ("yes".equalsIgnoreCase(Message.Utils.getChildCharacterData(responseRequiredElement)))
                  {
                     StringBuffer out = new StringBuffer();
                     setHead(out);
                     out.append("    <ProgramRC>").append(rc.value)
                        .append("</ProgramRC>").append(EOL).append("    <ProgramOutputData>").append(EOL);
                     if (outputBean != null)
                     {
                        // A String result is inserted as it is, as ready-made XML, while any other
                        // bean is turned into XML by toMqwfXML.
                        if (outputBean instanceof String)
                           out.append(outputBean);
                        else
                           toMqwfXML(out, outputBean);
                     }
                     out.append("    </ProgramOutputData>").append(EOL);
                     setTail(out);

                     response = out.toString();
                     if(log.isDebugEnabled())
                        log.debug("sent response back: "+response);
                  }

                  // are we asked to terminate before answering the server?
                  if (Thread.currentThread().isInterrupted()){
                     throw new InterruptedException();
                  }

                  // commit the request
                  // or write the reply so it goes out at completion
                  if (response == null)
                     pipe.commit();
                  else
                     pipe.write(response, reqMsg, true);

               }
               else if (expdElement != null || termElement != null)
               {
                  if(log.isDebugEnabled())
                     log.debug("found a ActivityExpired or TerminateProgram message");
                  // interrupt the task working on this correlation id
                  messageCorrelID = Message.Utils.getChildCharacterData(correlIDElement);
                  // The tasks map is also changed by other pool threads as they start and finish,
                  // so it is walked only while holding its lock.
                  synchronized (BasicResponder.this.tasks)
                  {
                     Iterator taskEnum = BasicResponder.this.tasks.keySet().iterator();
                     while (taskEnum.hasNext())
                     {
                        Task t = (Task)taskEnum.next();
                        // Only the first task holding this correlation id is interrupted; tasks
                        // that have not yet reached an invocation have a null tCid and never
                        // match.
                        if (t.tCid != null && messageCorrelID.equals(t.tCid))
                        {
                           // Clearing the correlation id before the interrupt makes the target
                           // task commit instead of roll back when it catches the
                           // InterruptedException, and stops a second terminate message from
                           // matching the same task.
                           t.tCid = null;
                           ((Thread)BasicResponder.this.tasks.get(t)).interrupt();
                           break;
                        }
                     }
                  }
                  pipe.commit();
               }
               else if ( errorElement != null )
               {
                    // Just print message that general error message received.
                    if(log.isDebugEnabled())
                        log.debug("found a GeneralError message...");
                    // This prints the whole message.
                    System.out.println( "GeneralError received:" );
                    System.out.println( reqMsg.getPayload() );
                    pipe.commit();
               }
               else{ //unknow message coming from MQWF server
                 if(log.isInfoEnabled())
                   log.info(Messages.get("FMC_STRING_UPES_CORE_UNKNOWN_MSG"));
                 pipe.commit();
               }
            }

            // our task has been asked to terminate asynchronously with an interrupt
            catch (InterruptedException xcpt)
            {
               // A null tCid means either no invocation was in progress or an ActivityExpired or
               // TerminateProgram message already cleared it before interrupting this thread, so
               // the request is committed with no reply; otherwise the interrupted invocation is
               // rolled back so its request message stays on the pipe.
               if (tCid == null)
               {
                  //no exception, no reply to send
                  getPipe().commit();
               }
               else
               {
                  //exception, must rollback
                  getPipe().rollback();
               }
            }

            // an unexpected problem occured
            catch (Exception xcpt)
            {
               // format the exception so that it can be relayed back through the pipe
               StringBuffer out = new StringBuffer();
               StringWriter sw = new StringWriter();
               xcpt.printStackTrace(new PrintWriter(sw));
               // The full stack trace is captured before the target exception is unwrapped, so
               // Origin shows the trace of the outer exception.
               Throwable t = xcpt;

               // extract the proxy exception
               if (t instanceof InvocationTargetException)
                  t = ((InvocationTargetException)xcpt).getTargetException();

               // protect us in case the other exception was null
               if (t == null)
                  t = new Throwable("unknown exception raised - target exception was null");

               // package the exception for MQWF
               setHead(out);
               out.append("    <Exception>").append(EOL);
               // The exception is sent as a normal invocation reply with return code 1113, the
               // encoded exception text as the first parameter and a null second parameter.
               out.append("      <Rc>1113</Rc>").append(EOL);
               out.append("      <Parameters>").append(EOL);
               out.append("        <Parameter>").append(xmlEncodeValue(t.toString())).append("</Parameter>").append(EOL);
               out.append("        <Parameter><null/></Parameter>").append(EOL);
               out.append("      </Parameters>").append(EOL);
               out.append("      <MessageText/>").append(EOL);
               out.append("      <Origin>").append(xmlEncodeValue(sw.toString())).append("</Origin>").append(EOL);
               out.append("    </Exception>").append(EOL);
               setTail(out);

               if(log.isErrorEnabled())
                  log.error(out.toString());

               // send the exception back
               getPipe().write(out.toString(), reqMsg, true);
            }

            /*
             * One way or another, release our task when we are done.
             */
            finally
            {
               // Removing the task and notifying under the same lock wakes the main thread waiting
               // in run() until the map becomes empty.
               synchronized (BasicResponder.this.tasks)
               {
                  BasicResponder.this.tasks.remove(this);
                  // notify wakes the single main thread that waits on this map; each finished task
                  // sends one wake-up, and that thread checks the size again.
                  BasicResponder.this.tasks.notify();
               }
            }
         }

         // an unexpected problem occured
         // meaning that we could not read a request
         catch (InvocationTargetException e)
         {
            // something unrecoverable has just happened
            // this task cannot be run anymore
            // so ask the main one to quit soon
            tMain.interrupt();
         }

         // ok
         catch (InterruptedException ignored)
         {
         }

         // we do not release our message pipe here
         // it is a thread-local copy
      }

      /**
       * Grab a thread-local message pipe if it exists.
       * If it does not, create it.
       *
       * @return The message pipe, or null if it could not be created.
       */
      private Message.Pipe getPipe()
      {
         // Each pool thread keeps one pipe in a ThreadLocal and reuses it for every task it runs;
         // the pipe is created on first use.
         Message.Pipe mp = (Message.Pipe)BasicResponder.taskPipe.get();
         try
         {
            if (mp == null)
               BasicResponder.taskPipe.set(mp = BasicResponder.this.pFactory.createPipe());
         }
         catch (Exception e)
         {
            if(log.isFatalEnabled())
               log.fatal(Messages.get("FMC_STRING_UPES_CORE_NO_PIPE"), e);
         }
         return mp;
      }

      /**
       * Format the Server's XML header.
       *
       * @param out Output buffer.
       */
      private final void setHead(StringBuffer out)
      {
         // When tCid is null, append writes the text "null" as the correlation id.
         out.append(respHead).append(tCid).append("</ActImplCorrelID>").append(EOL);
      }

      /**
       * Format the Server's XML trailer.
       *
       * @param out Output buffer.
       */
      private final void setTail(StringBuffer out)
      {
         out.append(respTail);
      }

      /**
       * Utility function that crawls all the way up to WfMessageHeader
       * to build the entire ContextData structure with every single
       * piece of information present in the original XML message.
       *
       * @param userProgramInputData DOM Element pointing to the XML container
       * for the strongly typed data defined in the signature of the user's
       * program
       *
       * @return The new structure.
       */
      public final ContextData getContextData(Element userProgramInputData)
      {
         ContextData ctxData = new ContextData();

         if(userProgramInputData!=null){
        	 // userProgramInputData is expected three levels under the document root: root,
        	 // ActivityImplInvoke, ProgramInputData, user container.
        	 Element rootNode = (Element)userProgramInputData.getParentNode().getParentNode().getParentNode();
        	 if (rootNode != null)
        	 {
        		 // get a reference to the message header
        		 Element wfmsgHeaderElement = (Element)rootNode.getElementsByTagName("WfMessageHeader").item(0);
        		 if(wfmsgHeaderElement!=null){
        			 Element t = (Element)wfmsgHeaderElement.getElementsByTagName("ResponseRequired").item(0);
        			 // Missing header children give whatever getChildCharacterData returns for a
        			 // null element.
        			 ctxData.setResponseRequired(Message.Utils.getChildCharacterData(t));
        			 t = (Element)wfmsgHeaderElement.getElementsByTagName("UserContext").item(0);
        			 ctxData.setUserContext(Message.Utils.getChildCharacterData(t));
        		 }

        		 // get a reference to the whole block of activity data
        		 Element activityImplInvokeElement = (Element)rootNode.getElementsByTagName("ActivityImplInvoke").item(0);
        		 if(activityImplInvokeElement!=null){
        			 Element t =
        				 (Element)activityImplInvokeElement.getElementsByTagName("ActImplCorrelID").item(0);
        			 ctxData.setActImplCorrelID(Message.Utils.getChildCharacterData(t));
        			 t = (Element)activityImplInvokeElement.getElementsByTagName("Starter").item(0);
        			 ctxData.setStarter(Message.Utils.getChildCharacterData(t));
        			 Element t2 = (Element)activityImplInvokeElement.getElementsByTagName("ProgramID").item(0);
        			 if(t2!=null){
        				 t = (Element)t2.getElementsByTagName("ProcTemplID").item(0);
        				 ctxData.setProcTemplID(Message.Utils.getChildCharacterData(t));
        				 t = (Element)t2.getElementsByTagName("ProgramName").item(0);
        				 ctxData.setProgramName(Message.Utils.getChildCharacterData(t));
        			 }
        			 t = (Element)activityImplInvokeElement.getElementsByTagName("ImplementationData").item(0);
        			 if(t!=null){
        				 t2 = (Element)t.getElementsByTagName("ImplementationPlatform").item(0);
        				 ctxData.setImplementationPlatform(Message.Utils.getChildCharacterData(t2));
        				 t = (Element)t.getElementsByTagName("ExeOptions").item(0);
        				 if(t!=null){
        					 t2 = (Element)t.getElementsByTagName("PathAndFileName").item(0);
        					 ctxData.setPathAndFileName(Message.Utils.getChildCharacterData(t2));
        					 t2 = (Element)t.getElementsByTagName("InheritEnvironment").item(0);
        					 ctxData.setInheritEnvironment(Message.Utils.getChildCharacterData(t2));
        					 t2 = (Element)t.getElementsByTagName("StartInForeGround").item(0);
        					 ctxData.setStartInForeGround(Message.Utils.getChildCharacterData(t2));
        					 t2 = (Element)t.getElementsByTagName("WindowStyle").item(0);
        					 ctxData.setWindowStyle(Message.Utils.getChildCharacterData(t2));
        				 }
        			 }
        			 t = (Element)activityImplInvokeElement.getElementsByTagName("ProgramInputData").item(0);
        			 if(t!=null){
        				 t2 = (Element)t.getElementsByTagName("_ACTIVITY").item(0);
        				 ctxData.set_ACTIVITY(Message.Utils.getChildCharacterData(t2));
    			         t2 = (Element)t.getElementsByTagName("_PROCESS").item(0);
    			         ctxData.set_PROCESS(Message.Utils.getChildCharacterData(t2));
    			         t2 = (Element)t.getElementsByTagName("_PROCESS_MODEL").item(0);
    			         ctxData.set_PROCESS_MODEL(Message.Utils.getChildCharacterData(t2));

    			         t2 = (Element)t.getElementsByTagName("_PROCESS_INFO").item(0);
    			         _PROCESS_INFO _process_info = null;
    			         if(t2!=null){
    			        	 try {
    			        		 // A bean that cannot be filled is stored as null and the rest of
    			        		 // the context is still built.
    			        		 _process_info = (_PROCESS_INFO)fromMqwfXML(_PROCESS_INFO.class, t2);
								} catch (InvocationTargetException e) {
									System.out.println("Could not fill the _PROCESS_INFO bean. The following error occured:\n"+e.getMessage());
								}
					             ctxData.set_PROCESS_INFO(_process_info);
    			         }

    			         t2 = (Element)t.getElementsByTagName("_ACTIVITY_INFO").item(0);
    			         _ACTIVITY_INFO _activity_info = null;
    			         if(t2!=null){
    			        	 try {
    			        		 _activity_info = (_ACTIVITY_INFO)fromMqwfXML(_ACTIVITY_INFO.class, t2);

    					         } catch (InvocationTargetException e) {
    					        	 System.out.println("Could not fill the _ACTIVITY_INFO bean. The following error occured:\n"+e.getMessage());
    							}
					         
    					     ctxData.set_ACTIVITY_INFO(_activity_info);
    			         }
        			 }
        		 }
        	 }
         }
         return ctxData;
      }

      private String tCid = null;
   }

   /**
    * Returns the Xml element in the web client request that points to
    * the ProgramOutputDataDefaults element, or null when it holds no user container.
    */
   public final Element getProgramOutputDataDefaultsElement(Element userProgramInputData)
   {
      // Two levels up from the user container is ActivityImplInvoke, which holds
      // ProgramOutputDataDefaults.
      Element rootNode = (Element)userProgramInputData.getParentNode().getParentNode();
      Element progOutElement = (Element)rootNode.getElementsByTagName("ProgramOutputDataDefaults").item(0);
      Node node = (progOutElement == null) ? null : progOutElement.getFirstChild();
      while(node != null){
         // This uses the same rule as for the input container: the first element child that is not
         // a predefined member.
         if (node.getNodeType() == Node.ELEMENT_NODE && 
             !Message.Utils.isPredefinedMember(((Element)node).getTagName()))
         {
            return (Element)node;
         }
         node = node.getNextSibling();
      }
      return null;
   }

   protected final void importFDL(int target, File fdlFile, boolean doTranslate)
        throws InvocationTargetException
   {
      File logFile = null;

      try
      {
         // create a temp file to get the import log
         logFile = File.createTempFile("log", null);

         // invoke the generic import API
         // converting exceptions if needed
         Importer imp = new Importer(target, fdlFile, logFile);
         Map cfg = host.getConfiguration();
         imp.setConfig((String)cfg.get("Mqwf.Configuration"));
         imp.setUserId((String)cfg.get("Mqwf.UserId"));
         imp.setPassword((String)cfg.get("Mqwf.Password"));
         // Existing definitions are always overwritten on import.
         imp.setOverwrite(true);
         imp.setTranslate(doTranslate);
         boolean isValid =true;
         int ret=imp.execute();
         // check that we could import the file
         if (!(    ((target==1)&&(ret==2 ))
        		 || ((target==0) && (ret==4)) ) )
         {
        	 if (ret!=0)
        		 isValid=false;
         }
         else{
        	 if (log.isDebugEnabled())
        		 log.debug(imp.getImportWarnings());
         }
         if (!isValid){
        	 throw new Exception(imp.getImportErrors());
         }
         
      }
      // propagate to caller
      catch(InvocationTargetException e)
      {
         throw e;
      }
      // convert other exceptions into InvocationTargetException
      catch(Exception ex)
      {
         throw new InvocationTargetException(ex);
      }
      // make sure the log file is deleted
      finally
      {
         // The temporary log file is deleted on every path, including failure.
         if (logFile != null)
               logFile.delete();
      }
   }

   /**
     * Formats the HTML report about the generated processes and the imported FDL.
     *
     * @param report         The buffer the report is appended to.
     * @param multi          True if more than one process or endpoint is reported.
     * @param withProcess    True if sample processes have been generated.
     * @param didBT          True if the FDL has been imported into the buildtime database.
     * @param didRT          True if the FDL has been imported into the runtime database.
     * @param backTo         Label of a back button, or null for none.
     */
    protected String formatReport(StringBuffer report, boolean multi, boolean withProcess, boolean didBT, boolean didRT, String backTo)
    {
        if (withProcess)
            report.append("Sample PROCESS" + (multi ? "es have" : " has") + " been generated.");
        if (didBT || didRT)
        {
            // For example, multi with both databases gives "FDL for the Endpoints has been
            // imported into the WMQWF buildtime and runtime databases."
            report.append((withProcess ? "<br/><br/>" : "") + "FDL for the Endpoint" + (multi ? "s" : "") + " has been imported into the WMQWF ");
            if (didBT)
                report.append("buildtime");
            if (didBT && didRT)
                report.append(" and ");
            if (didRT)
                report.append("runtime");
            report.append(" database");
            if (didBT && didRT)
                report.append("s");
            report.append(".");
        }
        if (backTo != null)
            report.append("<br/><hr/><input type='button' value=\"" + backTo + "\" onclick='javascript:history.go(-1)'/>");
        return report.toString();
    }

   
   //--------------------------------------------------------------------------
   // Internal methods
   //--------------------------------------------------------------------------

   /**
    * Reads either the program parameters or the environment from the
    * given element. Each option is put into the map with the option name
    * as the key and the option value as the value.
    * Nothing is added if the desired set of options is not found.
    *
    * Program Options is in the form <param>=<value>
    */
   private final void getParameters(Map options, Element rootNode, String tag)
   {
      Element optionsElem = (Element)rootNode.getElementsByTagName(tag).item(0);
      String optionsString = Message.Utils.getChildCharacterData(optionsElem);

      // Nothing is added when the tag is missing or has no character data.
      if (optionsString != null)
      {
         // Both '=' and line breaks separate tokens, so "a=1\nb=2" gives a→1 and b→2; empty tokens
         // are skipped, and a name with no value is dropped.
         StringTokenizer optionTokens = new StringTokenizer(optionsString, "=\r\n", false);
         String optionName = null;
         while (optionTokens.hasMoreElements())
         {
            String token = optionTokens.nextToken();
            if (optionName == null)
               optionName = token;
            else
            {
               options.put(optionName, token);
               optionName = null;
            }
         }
      }
   }

   protected Message.Responder.Container host = null;
   /**
    * Used in every generated line, so replies follow the platform's line separator.
    */
   protected static final String EOL = System.getProperty("line.separator");

   //pool of running task instances
   private PooledExecutor pool = null;
   //our own running thread
   private volatile Thread tMain = null;
   // just a shutdown hook
   private ShutdownHook hook = null;
   // active tasks
   private Map tasks = null;
   // factory of thread pipes
   private Message.Pipe.Factory pFactory = null;
   // singleton guard
   private boolean started = false;
   private ResourceBundle catUpes = null;
   /**
    * Static so that all responders in the JVM share one pipe per thread.
    */
   private static final ThreadLocal taskPipe = new ThreadLocal();

   // our own trace
   private static final Log log = LogFactory.getLog(BasicResponder.class.getName());

   /**
    * Mqwf Server response header.
    * Correlation id must be set at every occurence of the response.
    */
   private static final String respHead =
      "<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" + EOL +
      Messages.get("FMC_STRING_UPES_CORE_REPLY_COMMENT") + EOL +
      "<WfMessage>" + EOL +
      "  <WfMessageHeader>" + EOL +
      "    <ResponseRequired>No</ResponseRequired>" + EOL +
      "  </WfMessageHeader>" + EOL +
      "  <ActivityImplInvokeResponse>" + EOL +
      "    <ActImplCorrelID>";

   /**
    * Mqwf Server response trailer.
    */
   private static final String respTail =
      "  </ActivityImplInvokeResponse>" + EOL +
      "</WfMessage>" + EOL;
}
