/*
 * Round-trips JavaBeans through ReflectiveFormatter's MQWF XML form. toMqwfXML writes a bean into
 * a StringBuffer, the text is parsed back into a DOM element, and fromMqwfXML builds a new
 * instance of the given class from it. The beans mix boxed and primitive numbers, a nested bean
 * and a string with XML special characters. The smaller tests check that an unknown child element
 * is ignored and that a number that will not parse raises an error.
 */
package com.ibm.workflow.util.msg.fmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.workflow.util.msg.Message;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.w3c.dom.Element;

public class ReflectiveFormatterTest
{
   public static class Point
   {
      private Double X;
      private float Y;
      public Double getX() { return X; }
      public void setX(Double x) { X = x; }
      public float getY() { return Y; }
      public void setY(float y) { Y = y; }
   }

   public static class Item
   {
      private String Name;
      private Integer Count;
      private long Total;
      private Point Where;
      private String Note;
      public String getName() { return Name; }
      public void setName(String name) { Name = name; }
      public Integer getCount() { return Count; }
      public void setCount(Integer count) { Count = count; }
      public long getTotal() { return Total; }
      public void setTotal(long total) { Total = total; }
      public Point getWhere() { return Where; }
      public void setWhere(Point where) { Where = where; }
      public String getNote() { return Note; }
      public void setNote(String note) { Note = note; }
   }

   private final ReflectiveFormatter fmt = new ReflectiveFormatter();

   private static Element parse(String xml) throws Exception
   {
      return Message.Utils.newDocument(xml).getDocumentElement();
   }

   @Test
   public void beanWrittenAndReadBackKeepsItsValues() throws Exception
   {
      Item item = new Item();
      item.setName("a & <b> \"c\" 'd'");
      item.setCount(Integer.valueOf(3));
      // This value is above the int range, so reading it back shows it is parsed as a long.
      item.setTotal(12345678901L);
      item.setWhere(new Point());
      item.getWhere().setX(Double.valueOf(1.5));
      item.getWhere().setY(2.25f);

      StringBuffer out = new StringBuffer();
      fmt.toMqwfXML(out, item);
      String xml = out.toString();
      // The bean is written as an element named after its simple class name, indented by six
      // spaces.
      assertTrue(xml, xml.startsWith("      <Item>"));
      // All five XML special characters in the name come out as entity references.
      assertTrue(xml, xml.contains("<Name>a &amp; &lt;b&gt; &quot;c&quot; &apos;d&apos;</Name>"));
      assertTrue(xml, xml.contains("<Where>"));
      // Note was never set, so a null property writes no element at all.
      assertFalse(xml, xml.contains("Note"));

      Item back = (Item)fmt.fromMqwfXML(Item.class, parse(xml));
      assertEquals(item.getName(), back.getName());
      assertEquals(Integer.valueOf(3), back.getCount());
      assertEquals(12345678901L, back.getTotal());
      assertEquals(Double.valueOf(1.5), back.getWhere().getX());
      // 2.25 is exact in binary floating point, so a zero tolerance is enough.
      assertEquals(2.25f, back.getWhere().getY(), 0f);
      assertEquals(null, back.getNote());
   }

   @Test
   public void childWithoutSetterIsSkipped() throws Exception
   {
      Item item = (Item)fmt.fromMqwfXML(Item.class, parse("<Item><Unknown>x</Unknown><Count>2</Count></Item>"));
      assertEquals(Integer.valueOf(2), item.getCount());
   }

   @Test
   public void numberThatDoesNotParseThrows() throws Exception
   {
      try
      {
         fmt.fromMqwfXML(Item.class, parse("<Item><Count>two</Count></Item>"));
         fail("no exception");
      }
      catch (InvocationTargetException e)
      {
         assertTrue(e.getTargetException() instanceof NumberFormatException);
      }
   }
}
