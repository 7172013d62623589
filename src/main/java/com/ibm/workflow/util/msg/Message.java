package com.ibm.workflow.util.msg;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A message exchanged with the workflow server, and the types that carry, answer and host such
 * messages.
 */
public interface Message
{
   /**
    * The message's XML text.
    */
   public String getPayload();

   //--------------------------------------------------------------------------
   // A message written to the pipe, and a message read from it
   //--------------------------------------------------------------------------

   public interface Inbound extends Message
   {
   }

   public interface Outbound extends Message
   {
   }

   //--------------------------------------------------------------------------
   // The message pipe
   //--------------------------------------------------------------------------

   public interface Pipe
   {
      public Pipe open(Map config) throws InvocationTargetException;

      public void close();

      public Outbound read(Inbound cxt, boolean withCommit)
         throws InvocationTargetException, InterruptedException;

      public Inbound write(String buffer, Outbound cxt, boolean withCommit)
         throws InvocationTargetException, InterruptedException;

      public String call(String buffer) throws InvocationTargetException, InterruptedException;

      public void commit() throws InvocationTargetException;

      public void rollback() throws InvocationTargetException;

      /**
       * Makes open pipes of the class named by Message.Pipe.Class, each opened with the
       * factory's configuration, and closes them all at the end.
       */
      public static class Factory
      {
         public Factory(Map config) throws ClassNotFoundException
         {
            this.config = config;
            // An unknown class name throws ClassNotFoundException. A missing key passes null to
            // forName, which throws NullPointerException.
            this.pipeClass = Class.forName((String)config.get("Message.Pipe.Class"));
         }

         /**
          * This is synchronized because concurrent callers share the ArrayList. The pipe class
          * needs an accessible no-argument constructor. A pipe whose open throws is not recorded.
          */
         public synchronized Pipe createPipe() throws ReflectiveOperationException
         {
            Pipe pipe = ((Pipe)pipeClass.getDeclaredConstructor().newInstance()).open(config);
            pipes.add(pipe);
            return pipe;
         }

         public synchronized void destroyAll()
         {
            Iterator it = pipes.iterator();
            while (it.hasNext())
               ((Pipe)it.next()).close();
            // After clearing, the factory can make new pipes again.
            pipes.clear();
         }

         private final Map config;
         private final Class pipeClass;
         private final List pipes = new ArrayList();
      }
   }

   //--------------------------------------------------------------------------
   // The responder and its host
   //--------------------------------------------------------------------------

   public interface Responder extends Runnable
   {
      public void init(Container host) throws InvocationTargetException;

      public void destroy();

      /**
       * The program that hosts a responder: it hands over the configuration and is told when
       * the responder starts and stops.
       */
      public interface Container
      {
         public Map getConfiguration() throws IOException;

         public void onStarted(Responder responder);

         public void onStopped(Responder responder);
      }
   }

   //--------------------------------------------------------------------------
   // An int the callee can set
   //--------------------------------------------------------------------------

   public static class IntHolder
   {
      /**
       * The field is public so the callee can set it. SampleResponder puts its return code here.
       */
      public int value;

      public IntHolder(int value)
      {
         this.value = value;
      }
   }

   //--------------------------------------------------------------------------
   // XML helpers
   //--------------------------------------------------------------------------

   public static final class Utils
   {
      /**
       * Members that a request's ProgramInputData carries beside the user's data container.
       */
      private static final List PREDEFINED_MEMBERS =
         Arrays.asList(new String[] { "_ACTIVITY", "_PROCESS", "_PROCESS_MODEL", "_PROCESS_INFO", "_ACTIVITY_INFO" });

      private Utils()
      {
      }

      public static Document newDocument(String xml)
         throws ParserConfigurationException, SAXException, IOException
      {
         // A new factory is made on every call. Malformed XML throws SAXException.
         return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
      }

      /**
       * The text directly under the element, or null for a null element or one with no text.
       */
      public static String getChildCharacterData(Element element)
      {
         if (element == null)
            return null;
         // This stays null until a text node is found, so an element with only child elements
         // gives null, not "".
         StringBuffer text = null;
         for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
         {
            // Only direct children count: <A>x<B>z</B>y</A> gives "xy". CDATA sections count as
            // text.
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
               if (text == null)
                  text = new StringBuffer();
               text.append(node.getNodeValue());
            }
         }
         return (text == null) ? null : text.toString();
      }

      public static boolean isPredefinedMember(String tagName)
      {
         // A null tag name gives false.
         return PREDEFINED_MEMBERS.contains(tagName);
      }
   }
}
