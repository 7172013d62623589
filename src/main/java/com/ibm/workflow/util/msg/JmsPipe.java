/*
 * Carries request and reply text messages over JMS point-to-point queues. open looks up a
 * connection factory and the queues through JNDI, using keys from a config map, and builds one
 * transacted session shared by every later operation. write sends a message and read receives one;
 * each wraps the message object of the opposite direction so that a reply can be matched to its
 * request by correlation ID, and call chains a write and a read. Because the session is
 * transacted, sends and receives take effect only when committed, either through the withCommit
 * flag or through commit and rollback. open must succeed before any other method is used.
 */
package com.ibm.workflow.util.msg;

import java.lang.reflect.InvocationTargetException;
import java.rmi.server.UID;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//----------------------------------------------------------------------
//
// The Message Pipe
//
//----------------------------------------------------------------------

public final class JmsPipe implements Message.Pipe {
  /**
   * Set by open; qWriter stays null when no output queue is configured, and write then falls back
   * to the reply-to queue of the message being answered.
   */
  private QueueConnection 	qConn;
  private QueueSession    	qSess;
  private QueueReceiver   	qReader;
  private QueueSender     	qWriter = null;

  private static final Log log =
	  LogFactory.getLog( JmsPipe.class.getName() );

  //------------------------------------------------------------------
  // Open the Connection
  //------------------------------------------------------------------
  public final Message.Pipe open(Map config)
  throws InvocationTargetException
  { Properties p = new Properties();
    // Properties is a Hashtable, so a config entry that is missing (null) makes put throw
    // NullPointerException before any JNDI work starts.
    p.put
      ("java.naming.factory.initial"
       , config.get("Jms.Initial.Context.Factory")
       );
    p.put
      ("java.naming.provider.url"
       , config.get("Jms.Provider.Url")
       );
    // With "throw", JNDI raises an exception on a referral instead of following it.
    p.put
      ("java.naming.referral"
       , "throw"
       );

    // Both lookup failures and JMS failures leave open wrapped in InvocationTargetException, so
    // callers catch a single exception type.
    try {
          InitialContext icxt = new InitialContext(p);
          QueueConnectionFactory factory
            = (QueueConnectionFactory)
                  icxt.lookup
                    ((String)config.get
                      ("Jms.Queue.Connection.Factory"));
          qConn = factory.createQueueConnection();
          // Transacted session: the acknowledge mode is ignored, and every send or receive stays
          // pending until qSess.commit or rollback.
          qSess = qConn.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);

          // Get the sending queue, if any. If not present, use the reply queue of
          // the received message.

          String upesQueueName = (String)config.get( "Input.Jms.Queue" );
          // The input queue name is taken from "Input.Jms.Queue" first, then from
          // "Outbound.Jms.Queue".
          if ( upesQueueName == null ){
            upesQueueName = (String)config.get( "Outbound.Jms.Queue" );
          }
          log.debug( "found input queue name: " + upesQueueName );

          // The output queue name follows the same fallback pattern: "Mqwf.XMLInput.Jms.Queue"
          // first, then "Mqwf.Inbound.Jms.Queue".
          String xmlReplyQName = (String)config.get( "Mqwf.XMLInput.Jms.Queue" );
          if ( xmlReplyQName == null ){
            xmlReplyQName = (String)config.get( "Mqwf.Inbound.Jms.Queue" );
          }

          qReader = qSess.createReceiver
            ((Queue)icxt.lookup
                      (upesQueueName)
            );

          // Only a configured output queue gets a shared sender; otherwise each reply creates a
          // temporary sender in write.
          if ( xmlReplyQName != null ){
            log.debug( "found output (EXEXMLINPUTQ) queue name: " + xmlReplyQName );
            qWriter = qSess.createSender
              ((Queue)icxt.lookup
                (xmlReplyQName)
              );
          }
          // Starting the connection is what allows receive calls to deliver messages; until then
          // read would only time out.
          qConn.start();
          return this;
    }

    //------------------------------------------------------------------
    // Name Problem...
    //------------------------------------------------------------------
    catch (NamingException e)
    { throw new InvocationTargetException(e); }

    //------------------------------------------------------------------
    // JMS Error in Queues
    //------------------------------------------------------------------
    catch (JMSException e)
    { throw new InvocationTargetException(e); }
  }


  /**
   * Close the connections.
   */
  public void close() {
    // The connection is closed even when an earlier close fails; a JMSException is dropped. The
    // receiver is never closed directly; closing the session closes it.
    try {
      // The writer and the session are closed first, and the connection is then closed in finally
      // even if one of those fails.
      try {
        if (qWriter != null)
          qWriter.close();
        if (qSess != null)
          qSess.close();
      }
      finally {
        if (qConn != null)
          qConn.close();
      }
    }
    catch (JMSException e) {}
  }
  
  //------------------------------------------------------------------
  // Read a message
  //------------------------------------------------------------------
  public final Message.Outbound read
  (Message.Inbound cxt, boolean withCommit )
  throws InvocationTargetException, InterruptedException
  { return new Outbound((Inbound)cxt).read(withCommit); }

  //------------------------------------------------------------------
  // Write a message
  //------------------------------------------------------------------
  public final Message.Inbound write
  (String buffer, Message.Outbound cxt, boolean withCommit )
  throws InvocationTargetException, InterruptedException
  { return new Inbound((Outbound)cxt).write(buffer, withCommit); }

  //------------------------------------------------------------------
  // Call message pair
  //------------------------------------------------------------------
  public final String call(String buffer)
  throws InvocationTargetException, InterruptedException
  { return read(write(buffer, null, true ), true ).getPayload(); }

  /**
   * Commits every send and receive pending in the shared session, for example after write or read
   * was called with withCommit false; call commits each of its two steps itself.
   */
  public final void commit() throws InvocationTargetException {
    try {
      qSess.commit();
    }
    catch (JMSException e) {
      throw new InvocationTargetException(e);
    }
  }

  /**
   * Discards pending sends, and makes messages received since the last commit available for
   * delivery again.
   */
  public final void rollback() throws InvocationTargetException {
    try {
      qSess.rollback();
    }
    catch (JMSException e) {
      throw new InvocationTargetException(e);
    }
  }

  //----------------------------------------------------------------------
  //
  // BASE CLASS FOR MSG OBJECTS
  //
  //----------------------------------------------------------------------

  private abstract class Msg implements Message {
    /**
     * The last message this object sent or received, and its text payload.
     */
    protected TextMessage msg;
    protected String      payload;

    /**
     * The message object of the opposite direction that this one answers, or null when it starts a
     * fresh exchange.
     */
    protected Msg cxt;

    public final String getPayload()
    { return payload; }

    protected Msg(Msg cxt)
    { this.cxt = cxt; }
  }

  //----------------------------------------------------------------------
  //
  // The input interface
  //
  //----------------------------------------------------------------------

  private final class Inbound extends Msg implements Message.Inbound {
    /**
     * cxt is the received message being replied to, or null when sending a new request.
     */
    public Inbound(JmsPipe.Outbound cxt)
    { super(cxt); }

    //------------------------------------------------------------------
    // Write a message to the pipe
    //------------------------------------------------------------------
    private final Message.Inbound write
      (String payload, boolean withCommit )
      throws InvocationTargetException, InterruptedException
    { this.payload = payload;
      // A local copy, so that finally can tell a temporary fallback sender from the shared
      // qWriter.
      QueueSender qs = qWriter;
      try
      {   msg = qSess.createTextMessage(payload);
          // A new request gets a correlation ID built from the bytes of a fresh UID, and names the
          // input queue as its reply-to so that the peer knows where to answer.
          if (cxt == null)
          {
            //------------------------------------------------------------------
            // Correlation ID is a byte array
            //------------------------------------------------------------------
            msg.setJMSCorrelationIDAsBytes( new UID().toString().getBytes());
            msg.setJMSReplyTo( qReader.getQueue());
          }
          else
          {
            log.debug( "use correlation ID: "+ cxt.msg.getJMSCorrelationIDAsBytes().toString()); // is different from JMSMessageID
            // A reply carries the received message's JMS message ID as its correlation ID, which
            // lets the requester select it.
            msg.setJMSCorrelationID( cxt.msg.getJMSMessageID());
          }
          // Without a configured output queue, the reply goes to the reply-to queue of the message
          // being answered.
          if ( qs == null ){
            qs = qSess.createSender((Queue)cxt.msg.getJMSReplyTo());
            log.debug( "no EXEXMLINPUTQ defined, use the reply queue of the message" );
          }
          log.debug( "send message to " + qs.getQueue().getQueueName());
          qs.send(msg);
          // With withCommit false, the message is not delivered until commit is called on the
          // session.
          if ( withCommit ){
            log.debug( "commit the message" );
            qSess.commit();
          }
          return this;
      }
      //------------------------------------------------------------------
      // JMS Error in Queues
      //------------------------------------------------------------------
      catch (JMSException e)
      { throw new InvocationTargetException(e); }
      finally
      {
          // Only the temporary sender is closed, on every path; the shared qWriter stays open for
          // the next write.
          try {
            if ( qs != qWriter )
              qs.close();
          }
          catch (JMSException e) {}
      }
    }
  }

  //----------------------------------------------------------------------
  //
  // The reply interface
  //
  //----------------------------------------------------------------------

  private final class Outbound extends Msg implements Message.Outbound {
    /**
     * cxt is the sent request whose reply is awaited, or null to take the next message from the
     * input queue.
     */
    Outbound(JmsPipe.Inbound cxt)
    { super(cxt); }

    //------------------------------------------------------------------
    // Read a message from the pipe
    //------------------------------------------------------------------
    private final Message.Outbound read
    ( boolean withCommit )
    throws InvocationTargetException, InterruptedException
    {
      // The shared receiver is used unless a correlation filter is needed.
      QueueReceiver qr = qReader;
      try
      {

        // To await a specific reply, a temporary receiver is created on the same queue with a
        // selector on the correlation ID.
        if (cxt != null)
        {
          // Pad the correlation ID to 51 characters before selecting on it
          String sid = cxt.msg.getJMSCorrelationID();
          if ( sid.length() < 51 ){
            log.debug( "Correlation still fishy, fix that" );
          }
          // For example, a 48-character ID gets three "0" characters appended to reach 51.
          while ( sid.length() < 51 ){
            sid = sid + "0";
          }
          // Single quotes are doubled to escape them inside the selector's string literal; for
          // example, a'b becomes 'a''b'.
          qr = qSess.createReceiver
               (qReader.getQueue()
                , "JMSCorrelationID = '" + sid.replace("'", "''") + "'"
          );
        }
        // Each receive waits at most 1000 ms, so an interrupt is noticed about once a second; a
        // timeout returns null, and the loop keeps waiting until a message arrives.
        do
        {
          // The cast accepts only text messages; any other message type throws ClassCastException.
          msg = (TextMessage)qr.receive(1000);
          if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

        } while (msg == null);

        payload = msg.getText();
        // Committing here removes the message from the queue; without the commit, a later rollback
        // would return it to the queue.
        if ( withCommit ){
          qSess.commit();
        }
        return this;
      }
      //------------------------------------------------------------------
      // JMS Exception
      //------------------------------------------------------------------
      catch (JMSException e)
      { throw new InvocationTargetException(e); }
      finally
      {
        // Only the selector receiver made for this read is closed, on every path. A close fails on
        // an interrupted thread, so the interrupt is cleared for it and set again.
        boolean interrupted = Thread.interrupted();
        try {
          if ( qr != qReader )
            qr.close();
        }
        catch (JMSException e) {}
        if ( interrupted )
          Thread.currentThread().interrupt();
      }
    }
  }
}
