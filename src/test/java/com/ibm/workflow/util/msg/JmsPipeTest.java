/*
 * Tests JmsPipe against an ActiveMQ broker that runs inside this JVM and keeps nothing on disk.
 * Each pipe is opened from a config map, and the input and output queues are chained so one pipe's
 * output is another's input. One test checks that a write undone by rollback never reaches the
 * reader, while a committed write does. The other runs a peer thread that answers a request, so
 * call must pick its reply out by correlation ID.
 */
package com.ibm.workflow.util.msg;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JmsPipeTest
{
   // ActiveMQ in this JVM; prefetch 0 keeps idle consumers from holding queued messages
   static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false&jms.prefetchPolicy.queuePrefetch=0";

   /**
    * Builds a raw settings map that points ActiveMQ's JNDI factory at URL. The dynamicQueues/
    * prefix makes that factory create the named queue on lookup, and a null output leaves the
    * output-queue key unset, as the read-only pipe below does.
    */
   static Map config(String input, String output)
   {
      Map config = new HashMap();
      config.put("Jms.Initial.Context.Factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
      config.put("Jms.Provider.Url", URL);
      config.put("Jms.Queue.Connection.Factory", "QueueConnectionFactory");
      config.put("Input.Jms.Queue", "dynamicQueues/" + input);
      if (output != null)
         config.put("Mqwf.XMLInput.Jms.Queue", "dynamicQueues/" + output);
      return config;
   }

   @Test
   public void rolledBackWriteIsNotDeliveredAndCommittedOneIs() throws Exception
   {
      Message.Pipe writer = new JmsPipe().open(config("pipe.back", "pipe.out"));
      Message.Pipe reader = new JmsPipe().open(config("pipe.out", null));
      try
      {
         // The false flag leaves "one" uncommitted so the rollback drops it; had it been sent, the
         // reader would get "one" first and the assertion would fail.
         writer.write("one", null, false);
         writer.rollback();
         writer.write("two", null, true);
         assertEquals("two", reader.read(null, true).getPayload());
      }
      finally
      {
         writer.close();
         reader.close();
      }
   }

   @Test
   public void callReturnsTheReplyCarryingThePaddedCorrelationId() throws Exception
   {
      Message.Pipe caller = new JmsPipe().open(config("call.reply", "call.request"));
      QueueConnection conn = new ActiveMQConnectionFactory(URL).createQueueConnection();
      conn.start();
      try
      {
         final QueueSession sess = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
         final MessageConsumer requests = sess.createConsumer(sess.createQueue("call.request"));
         Thread peer = new Thread()
         {
            public void run()
            {
               try
               {
                  // Waits up to 10 seconds for the caller's request, then replies on the queue the
                  // request names as reply-to.
                  TextMessage req = (TextMessage)requests.receive(10000);
                  MessageProducer replies = sess.createProducer(req.getJMSReplyTo());
                  // another exchange's reply first: the caller must pass it over
                  TextMessage other = sess.createTextMessage("other");
                  other.setJMSCorrelationID("other");
                  replies.send(other);
                  String cid = req.getJMSCorrelationID();
                  // Pads the request's correlation ID with '0' up to 51 characters, so call must
                  // accept this padded form of the ID it sent.
                  while (cid.length() < 51)
                     cid = cid + "0";
                  TextMessage reply = sess.createTextMessage("answer to " + req.getText());
                  reply.setJMSCorrelationID(cid);
                  replies.send(reply);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         };
         peer.start();
         assertEquals("answer to question", caller.call("question"));
         peer.join();
      }
      finally
      {
         caller.close();
         conn.close();
      }
   }
}
