/*
 * One TestResponder serves the whole class, reading requests from responder.in and writing replies
 * to responder.out. Each test writes a WfMessage, then either reads and inspects the reply or
 * polls the broker's queue counts until the request is consumed. The Text member steers CalcTask:
 * fail throws, block sleeps until interrupted, and any other text is upper-cased with its count
 * raised by one. Latches let the test thread wait for task creation, blocking and interruption on
 * pool threads. The lifecycle test starts a second responder on its own queues with its own
 * bundle.
 */
package com.ibm.workflow.util.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.workflow.catalog.upes.Messages;
import com.ibm.workflow.schema.ContextData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A responder of the test's own, hosted by a test container; the test plays the workflow server
 * through a second JmsPipe.
 */
public class BasicResponderTest
{
   /**
    * The field names match the XML tags Text and Count, which the formatter pairs with these
    * accessors ignoring case.
    */
   public static class Calc
   {
      private String Text;
      private Integer Count;
      public String getText() { return Text; }
      public void setText(String text) { Text = text; }
      public Integer getCount() { return Count; }
      public void setCount(Integer count) { Count = count; }
   }

   static class TestResponder extends BasicResponder
   {
      /**
       * The bundle name handed to BasicResponder: null for the shared responder, and a test bundle
       * or a missing one in the lifecycle test.
       */
      final String bundle;
      /**
       * Released when the first task is created, so stop and the lifecycle test can wait until the
       * responder is actually running.
       */
      final CountDownLatch running = new CountDownLatch(1);
      /**
       * Released once a block request is inside onMessage, so the terminate test sends
       * TerminateProgram only while the task is busy.
       */
      final CountDownLatch blocked = new CountDownLatch(1);
      /**
       * Released in the finally block when the sleep ends; within the test's ten-second wait that
       * can only mean the task was interrupted.
       */
      final CountDownLatch interrupted = new CountDownLatch(1);
      /**
       * Written on a task thread and read on the test thread, hence volatile.
       */
      volatile Map lastOptions;

      TestResponder(String bundle)
      {
         this.bundle = bundle;
      }

      public String getResourceBundleName()
      {
         return bundle;
      }

      public TaskFactory getTaskFactory()
      {
         return new TaskFactory()
         {
            public Task createTask()
            {
               running.countDown();
               return new CalcTask();
            }
         };
      }

      class CalcTask extends Task
      {
         protected Object makeBean(Element inputData, Map options) throws InvocationTargetException
         {
            // Null input means ProgramInputData held only predefined members; the Calc with text
            // none and count 0 becomes NONE in onMessage.
            if (inputData == null)
            {
               Calc none = new Calc();
               none.setText("none");
               none.setCount(Integer.valueOf(0));
               return none;
            }
            return fromMqwfXML(Calc.class, inputData);
         }

         protected Object onMessage(Object inputData, Map options, Message.IntHolder rc) throws Exception
         {
            Calc in = (Calc)inputData;
            lastOptions = options;
            // The message contains < and >, so the error reply shows whether its text was escaped.
            if ("fail".equals(in.getText()))
               throw new IllegalStateException("cannot <calc>");
            if ("block".equals(in.getText()))
            {
               blocked.countDown();
               try
               {
                  // Sixty seconds is far past every ten-second wait, so only an interrupt ends the
                  // sleep in time; the InterruptedException still propagates after the latch is
                  // released.
                  Thread.sleep(60000);
               }
               finally
               {
                  interrupted.countDown();
               }
            }
            // The return code echoes the input count; with abc and 4 the reply carries ProgramRC
            // 4, Text ABC and Count 5.
            rc.value = in.getCount().intValue();
            Calc out = new Calc();
            out.setText(in.getText().toUpperCase());
            out.setCount(Integer.valueOf(in.getCount().intValue() + 1));
            return out;
         }
      }
   }

   static class TestHost implements Message.Responder.Container
   {
      final Map config;
      /**
       * Volatile so the test thread sees flags set on any other thread.
       */
      volatile boolean started, stopped;

      TestHost(Map config)
      {
         this.config = config;
      }

      public Map getConfiguration()
      {
         return config;
      }

      public void onStarted(Message.Responder responder)
      {
         started = true;
      }

      public void onStopped(Message.Responder responder)
      {
         stopped = true;
      }
   }

   /**
    * Starts from JmsPipeTest's configuration with output as its output queue, removes its
    * Input.Jms.Queue, and names the responder's input as Upes.Input.Jms.Queue under
    * dynamicQueues/. The pool size is given as the string 3.
    */
   static Map responderConfig(String input, String output)
   {
      Map config = JmsPipeTest.config("unused", output);
      config.remove("Input.Jms.Queue");
      config.put("Upes.Message.Pipe.Class", JmsPipe.class.getName());
      config.put("Upes.Input.Jms.Queue", "dynamicQueues/" + input);
      config.put("Upes.ThreadPool.Size", "3");
      config.put("Mqwf.Configuration", "FMC");
      config.put("Mqwf.UserId", "ADMIN");
      config.put("Mqwf.Password", "secret");
      return config;
   }

   /**
    * ProgramParameters sets mode and level on separate lines, and Environment sets mode again.
    * ProgramInputData carries all five predefined members before Calc, and
    * ProgramOutputDataDefaults holds a Calc with Text default.
    */
   static String request(String correlId, String responseRequired, String text, String count)
   {
      return "<?xml version='1.0'?><WfMessage><WfMessageHeader><ResponseRequired>" + responseRequired
         + "</ResponseRequired><UserContext>ctx</UserContext></WfMessageHeader>"
         + "<ActivityImplInvoke><ActImplCorrelID>" + correlId + "</ActImplCorrelID><Starter>admin</Starter>"
         + "<ProgramID><ProcTemplID>tmpl</ProcTemplID><ProgramName>Calc</ProgramName></ProgramID>"
         + "<ImplementationData><ImplementationPlatform>UNIX</ImplementationPlatform><ExeOptions>"
         + "<PathAndFileName>/bin/calc</PathAndFileName><InheritEnvironment>Yes</InheritEnvironment>"
         + "<StartInForeGround>No</StartInForeGround><WindowStyle>Hidden</WindowStyle></ExeOptions></ImplementationData>"
         + "<ProgramParameters>mode=param\nlevel=1</ProgramParameters><Environment>mode=env</Environment>"
         + "<ProgramInputData><_ACTIVITY>act</_ACTIVITY><_PROCESS>proc</_PROCESS><_PROCESS_MODEL>model</_PROCESS_MODEL>"
         + "<_PROCESS_INFO><Role>clerk</Role><Duration>5</Duration></_PROCESS_INFO>"
         + "<_ACTIVITY_INFO><Priority>3</Priority><People>anna</People></_ACTIVITY_INFO>"
         + "<Calc><Text>" + text + "</Text><Count>" + count + "</Count></Calc></ProgramInputData>"
         + "<ProgramOutputDataDefaults><Calc><Text>default</Text></Calc></ProgramOutputDataDefaults>"
         + "</ActivityImplInvoke></WfMessage>";
   }

   static final String IN = "responder.in", OUT = "responder.out";
   static TestResponder responder;
   static Message.Pipe server;

   @BeforeClass
   public static void start() throws Exception
   {
      // One responder and one server pipe serve every test, so the tests share both queues.
      responder = new TestResponder(null);
      responder.init(new TestHost(responderConfig(IN, OUT)));
      // The queues are crossed: the server pipe takes OUT, where the responder replies, as its
      // input, and IN, the responder's input, as its output.
      server = new JmsPipe().open(JmsPipeTest.config(OUT, IN));
   }

   @AfterClass
   public static void stop() throws Exception
   {
      // Waits up to ten seconds for a task to exist before destroying the responder.
      responder.running.await(10, TimeUnit.SECONDS);
      responder.destroy();
      server.close();
   }

   private static String exchange(String request) throws Exception
   {
      // Write then read, both committed; only for requests that expect a reply.
      server.write(request, null, true);
      return server.read(null, true).getPayload();
   }

   // the queue's size on the broker, with the messages delivered but not yet committed
   private static long queued(String queue) throws Exception
   {
      // Assumes a broker registered in this JVM under the name localhost.
      return BrokerRegistry.getInstance().lookup("localhost").getDestination(new ActiveMQQueue(queue))
         .getDestinationStatistics().getMessages().getCount();
   }

   // waits until the request queue is empty, then tells how many replies wait
   private static long repliesAfterRequestsConsumed() throws Exception
   {
      // At most 150 polls 100 ms apart, about fifteen seconds, before the assertions.
      for (int i = 0; i < 150 && queued(IN) > 0; i++)
         Thread.sleep(100);
      assertEquals(0L, queued(IN));
      // a request rolled back again and again ends there
      assertEquals(0L, queued("ActiveMQ.DLQ"));
      // The pause gives a reply that follows consumption a moment to reach OUT before it is
      // counted.
      Thread.sleep(300);
      return queued(OUT);
   }

   @Test
   public void invocationIsAnsweredWithItsOutputData() throws Exception
   {
      String reply = exchange(request("c1", "Yes", "abc", "4"));
      // Parsing proves the reply is well-formed XML before its text is searched.
      Message.Utils.newDocument(reply);
      assertTrue(reply, reply.contains("<ActImplCorrelID>c1</ActImplCorrelID>"));
      assertTrue(reply, reply.contains("<ProgramRC>4</ProgramRC>"));
      assertTrue(reply, reply.contains("<Text>ABC</Text>"));
      assertTrue(reply, reply.contains("<Count>5</Count>"));
      // Both mode settings were sent, and the expected env shows Environment is applied after
      // ProgramParameters; level comes only from the parameters.
      assertEquals("env", responder.lastOptions.get("mode"));
      assertEquals("1", responder.lastOptions.get("level"));
   }

   @Test
   public void invocationWithoutResponseIsConsumedUnanswered() throws Exception
   {
      // Cleared so the later check proves that this request's task ran.
      responder.lastOptions = null;
      server.write(request("c2", "No", "abc", "1"), null, true);
      assertEquals(0L, repliesAfterRequestsConsumed());
      assertEquals("env", responder.lastOptions.get("mode"));
   }

   @Test
   public void invocationWithOnlyPredefinedMembersGetsNoContainer() throws Exception
   {
      // The regex drops the Calc container and leaves ProgramInputData with only the predefined
      // members; NONE in the reply comes from makeBean's null branch.
      String reply = exchange(request("c6", "Yes", "abc", "1").replaceFirst("<Calc>.*?</Calc></ProgramInputData>", "</ProgramInputData>"));
      assertTrue(reply, reply.contains("<Text>NONE</Text>"));
   }

   @Test
   public void exceptionIsAnsweredWithRc1113() throws Exception
   {
      String reply = exchange(request("c3", "Yes", "fail", "1"));
      assertTrue(reply, reply.contains("<ActImplCorrelID>c3</ActImplCorrelID>"));
      // 1113 is the code the test expects for an exception thrown by onMessage; the parameter
      // carries the exception's toString with < and > escaped.
      assertTrue(reply, reply.contains("<Rc>1113</Rc>"));
      assertTrue(reply, reply.contains("<Parameter>java.lang.IllegalStateException: cannot &lt;calc&gt;</Parameter>"));
   }

   @Test
   public void terminateInterruptsTheRunningTaskWhichAnswersNothing() throws Exception
   {
      server.write(request("c4", "Yes", "block", "1"), null, true);
      assertTrue(responder.blocked.await(10, TimeUnit.SECONDS));
      // Sent only after blocked fires, and it carries the blocked request's correlation ID.
      server.write("<WfMessage><TerminateProgram><ActImplCorrelID>c4</ActImplCorrelID></TerminateProgram></WfMessage>", null, true);
      assertTrue(responder.interrupted.await(10, TimeUnit.SECONDS));
      // The terminated request must get no reply and must not land in the dead-letter queue.
      assertEquals(0L, repliesAfterRequestsConsumed());
   }

   @Test
   public void generalErrorIsConsumed() throws Exception
   {
      // A GeneralError must be consumed without a reply.
      server.write("<WfMessage><GeneralError><Rc>13</Rc></GeneralError></WfMessage>", null, true);
      assertEquals(0L, repliesAfterRequestsConsumed());
   }

   @Test
   public void contextDataAndOutputDefaultsAreFound() throws Exception
   {
      Element root = Message.Utils.newDocument(request("c5", "Yes", "abc", "1")).getDocumentElement();
      Element calc = (Element)((Element)root.getElementsByTagName("ProgramInputData").item(0))
         .getElementsByTagName("Calc").item(0);
      // A task of the shared responder is built directly, with no message, and given only the Calc
      // element. The test expects getContextData to reach the header and the predefined members
      // from there, with Duration and Priority parsed to Integers.
      ContextData cd = responder.new CalcTask().getContextData(calc);
      assertEquals("c5", cd.getActImplCorrelID());
      assertEquals("Yes", cd.getResponseRequired());
      assertEquals("Calc", cd.getProgramName());
      assertEquals("Hidden", cd.getWindowStyle());
      assertEquals("model", cd.get_PROCESS_MODEL());
      assertEquals("clerk", cd.get_PROCESS_INFO().getRole());
      assertEquals(Integer.valueOf(5), cd.get_PROCESS_INFO().getDuration());
      assertEquals(Integer.valueOf(3), cd.get_ACTIVITY_INFO().getPriority());
      assertTrue(cd.toString(), cd.toString().contains("People           : anna"));

      // Reached from the same Calc element, in the same request.
      Element defaults = responder.getProgramOutputDataDefaultsElement(calc);
      assertEquals("ProgramOutputDataDefaults", ((Element)defaults.getParentNode()).getTagName());
      assertEquals("default", Message.Utils.getChildCharacterData((Element)defaults.getElementsByTagName("Text").item(0)));
   }

   @Test
   public void reportNamesTheEndpointsAndDatabases()
   {
      // With only the third flag set the report names one Endpoint and the buildtime database.
      // With all four flags set and a label it adds the generated-processes sentence, the plural
      // Endpoints, both databases and a Back button.
      assertEquals("FDL for the Endpoint has been imported into the WMQWF buildtime database.",
         responder.formatReport(new StringBuffer(), false, false, true, false, null));
      assertEquals("Sample PROCESSes have been generated.<br/><br/>FDL for the Endpoints has been imported"
         + " into the WMQWF buildtime and runtime databases.<br/><hr/><input type='button' value=\"Back\""
         + " onclick='javascript:history.go(-1)'/>",
         responder.formatReport(new StringBuffer(), true, true, true, true, "Back"));
   }

   @Test
   public void fdlIsImportedAndAnEmptyFileFails() throws Exception
   {
      File fdl = File.createTempFile("test", ".fdl");
      try
      {
         // A two-line FDL header is imported into buildtime with the flag false and into runtime
         // with it true; then the file is emptied, and the third import must throw.
         Files.write(fdl.toPath(), "CODEPAGE 1208\nFM_RELEASE V3R5\n".getBytes());
         responder.importFDL(0, fdl, false);
         responder.importFDL(1, fdl, true);
         Files.write(fdl.toPath(), new byte[0]);
         responder.importFDL(0, fdl, false);
         fail("an empty file was imported");
      }
      catch (InvocationTargetException e)
      {
         // The cause's message must say the file is empty.
         assertTrue(e.getTargetException().getMessage(), e.getTargetException().getMessage().contains("is empty"));
      }
      finally
      {
         fdl.delete();
      }
   }

   @Test
   public void lifecycleTellsTheHostAndManagesTheOwnBundle() throws Exception
   {
      Map config = responderConfig("lifecycle.in", "lifecycle.out");
      config.put("Upes.Http.Proxy.Host", "proxy.test");
      config.put("Upes.Http.Proxy.Port", "8080");
      TestHost host = new TestHost(config);
      TestResponder own = new TestResponder("com.ibm.workflow.util.msg.TestMessages");
      try
      {
         own.init(host);
         // A second init on the same host must not throw.
         own.init(host);
         assertTrue(host.started);
         // The Upes.Http.Proxy keys are expected as JVM-wide system properties; finally clears
         // them so other tests are unaffected.
         assertEquals("proxy.test", System.getProperty("http.proxyHost"));
         assertEquals("8080", System.getProperty("http.proxyPort"));
         assertEquals("A message of the test responder", Messages.get("TEST_UPES_KEY"));
         assertTrue(own.running.await(10, TimeUnit.SECONDS));
         // the hook that init registered stops the responder when the JVM shuts down
         Field hookField = BasicResponder.class.getDeclaredField("hook");
         // The private hook field is read by reflection. Removing the hook from the runtime proves
         // it was registered and keeps it from running again at JVM exit, and running it by hand
         // must report the stop.
         hookField.setAccessible(true);
         Thread hook = (Thread)hookField.get(own);
         assertTrue(Runtime.getRuntime().removeShutdownHook(hook));
         hook.run();
         assertTrue(host.stopped);
      }
      finally
      {
         System.clearProperty("http.proxyHost");
         System.clearProperty("http.proxyPort");
      }
      try
      {
         // Once the hook has stopped the responder, its own bundle must be gone from Messages, so
         // the key no longer resolves.
         Messages.get("TEST_UPES_KEY");
         fail("the bundle was not removed");
      }
      catch (MissingResourceException expected)
      {
      }

      TestHost other = new TestHost(config);
      try
      {
         // A bundle that cannot be loaded must make init fail before the host is told the
         // responder started.
         new TestResponder("no.such.Bundle").init(other);
         fail("a missing bundle started the responder");
      }
      catch (InvocationTargetException expected)
      {
      }
      assertFalse(other.started);
   }
}
