import com.ibm.workflow.util.msg.BasicResponder;
import com.ibm.workflow.util.msg.JmsPipe;
import com.ibm.workflow.util.msg.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A sample program execution server: it invoices an order. Its main plays both of the
 * responder's hosts, the container that hands it its settings and the workflow server that sends
 * it the requests named on the command line.
 */
public class SampleResponder extends BasicResponder
{
   /**
    * The bean fromMqwfXML fills. Setters are found by "set" plus the child's tag name, ignoring
    * case, so the children named Item, Quantity and UnitPrice land in these fields.
    */
   public static class Order
   {
      private String Item;
      private Integer Quantity;
      private Double UnitPrice;
      public String getItem() { return Item; }
      public void setItem(String item) { Item = item; }
      public Integer getQuantity() { return Quantity; }
      public void setQuantity(Integer quantity) { Quantity = quantity; }
      public Double getUnitPrice() { return UnitPrice; }
      public void setUnitPrice(Double unitPrice) { UnitPrice = unitPrice; }
   }

   /**
    * The reply bean. ReflectiveFormatter names each element after a field, so these capitalized
    * field names are also the tag names.
    */
   public static class Invoice
   {
      private String Item;
      private Integer Quantity;
      private Double Total;
      public String getItem() { return Item; }
      public void setItem(String item) { Item = item; }
      public Integer getQuantity() { return Quantity; }
      public void setQuantity(Integer quantity) { Quantity = quantity; }
      public Double getTotal() { return Total; }
      public void setTotal(Double total) { Total = total; }
   }

   /**
    * Each createTask call gets a new InvoiceTask.
    */
   public TaskFactory getTaskFactory()
   {
      return new TaskFactory()
      {
         public Task createTask()
         {
            return new InvoiceTask();
         }
      };
   }

   class InvoiceTask extends Task
   {
      protected Object makeBean(Element inputData, Map options) throws InvocationTargetException
      {
         // A child that is missing leaves its field null.
         return fromMqwfXML(Order.class, inputData);
      }

      protected Object onMessage(Object inputData, Map options, Message.IntHolder rc)
      {
         Order order = (Order)inputData;
         Invoice invoice = new Invoice();
         invoice.setItem(order.getItem());
         invoice.setQuantity(order.getQuantity());
         // Total is Quantity times UnitPrice, for example 3 × 2.5 = 7.5. A null Quantity or
         // UnitPrice throws NullPointerException here.
         invoice.setTotal(Double.valueOf(order.getQuantity().intValue() * order.getUnitPrice().doubleValue()));
         // 0: invoiced; 1: nothing to invoice
         rc.value = (order.getQuantity().intValue() > 0) ? 0 : 1;
         return invoice;
      }
   }

   /**
    * The container: hands over examples/upes.properties.
    */
   static class Host implements Message.Responder.Container
   {
      public Map getConfiguration() throws IOException
      {
         Properties props = new Properties();
         // The file path is relative, so it is resolved against the working directory.
         InputStream in = new FileInputStream("examples/upes.properties");
         try
         {
            props.load(in);
         }
         finally
         {
            // The stream is closed even when load fails.
            in.close();
         }
         // The result is a HashMap copy of the properties, so its keys and values are strings.
         return new HashMap(props);
      }

      public void onStarted(Message.Responder responder)
      {
         System.out.println("host: the responder has started");
      }

      public void onStopped(Message.Responder responder)
      {
         System.out.println("host: the responder has stopped");
      }
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length == 0)
      {
         // Exit code 2 means the command line was wrong.
         System.err.println("usage: java SampleResponder.java request.xml...");
         System.exit(2);
      }
      Host host = new Host();
      SampleResponder responder = new SampleResponder();
      responder.init(host);

      // the workflow server: it writes to the responder's input queue and reads its replies
      Map config = host.getConfiguration();
      Map server = new HashMap(config);
      // The server reads from the queue the responder answers on.
      server.put("Input.Jms.Queue", config.get("Mqwf.XMLInput.Jms.Queue"));
      // The server writes to the queue the responder reads from.
      server.put("Mqwf.XMLInput.Jms.Queue", config.get("Upes.Input.Jms.Queue"));
      Message.Pipe pipe = new JmsPipe().open(server);
      try
      {
         for (int i = 0; i < args.length; i++)
         {
            System.out.println("server: sends " + args[i]);
            // Each request file is read as UTF-8 and written with a commit. One reply is then read
            // before the next request is sent, so replies print in request order.
            pipe.write(new String(Files.readAllBytes(Paths.get(args[i])), "UTF-8"), null, true);
            System.out.println("server: got the reply");
            System.out.println(pipe.read(null, true).getPayload());
         }
      }
      finally
      {
         responder.destroy();
         pipe.close();
      }
      // The responder's tasks interrupt its main thread as their reads fail on shutdown, and an
      // interrupted thread may fail to close a pipe's connection, whose threads would keep this
      // JVM alive: end here.
      System.exit(0);
   }
}
