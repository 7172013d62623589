/*
 * Maps beans to and from the workflow server's XML by reflection. fromMqwfXML builds a bean from
 * an element: each child's tag is matched, ignoring case, to a public one-argument set method, and
 * the setter's parameter type decides how the child's text is converted. toMqwfXML walks the
 * bean's declared fields and writes one child element for each field that has a public get method.
 * Strings and numbers are leaves, and any other value is treated as a nested bean and recursed
 * into. Any reflective failure in either direction reaches the caller wrapped in
 * InvocationTargetException.
 */
package com.ibm.workflow.util.msg.fmt;

import com.ibm.workflow.util.msg.Message;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns beans into the workflow server's XML and back: a bean is a container element whose
 * children are named after its fields, read through get and set plus the field's name.
 */
public class ReflectiveFormatter
{
   /**
    * Appended after every open and close tag, so the output's line ends follow the platform.
    */
   private static final String EOL = System.getProperty("line.separator");

   // indentation of a bean's container element inside ProgramOutputData
   private static final String INDENT = "      ";

   public ReflectiveFormatter()
   {
   }

   /**
    * The text made safe as element content.
    */
   public String xmlEncodeValue(String value)
   {
      // The value must not be null. Each of the five markup characters becomes its entity and
      // every other character is copied, so a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
      StringBuffer out = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '&':  out.append("&amp;");  break;
            case '<':  out.append("&lt;");   break;
            case '>':  out.append("&gt;");   break;
            case '"':  out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default:   out.append(c);
         }
      }
      return out.toString();
   }

   /**
    * A new bean of the class, filled from the element's children.
    */
   public Object fromMqwfXML(Class beanClass, Element element) throws InvocationTargetException
   {
      try
      {
         return readBean(beanClass, element);
      }
      catch (Exception e)
      {
         // Failures such as a missing no-argument constructor or a number that does not parse
         // reach the caller as the cause.
         throw new InvocationTargetException(e);
      }
   }

   /**
    * Appends the bean as a container element named after its class.
    */
   public void toMqwfXML(StringBuffer out, Object bean) throws InvocationTargetException
   {
      try
      {
         // The container tag is the class's simple name, so an Invoice bean is written as
         // <Invoice> indented six spaces, with its fields indented eight.
         writeBean(out, bean.getClass().getSimpleName(), bean, INDENT);
      }
      catch (Exception e)
      {
         throw new InvocationTargetException(e);
      }
   }

   //--------------------------------------------------------------------------
   // Internal methods
   //--------------------------------------------------------------------------

   private Object readBean(Class beanClass, Element element) throws Exception
   {
      // Needs an accessible no-argument constructor. Properties whose children are absent keep the
      // values the constructor gave them.
      Object bean = beanClass.getDeclaredConstructor().newInstance();
      for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
      {
         if (node.getNodeType() != Node.ELEMENT_NODE)
            continue;
         Element child = (Element)node;
         Method setter = findMethod(beanClass, "set" + child.getTagName(), 1);
         // children without a setter are skipped
         if (setter == null)
            continue;
         // String takes the child's direct text, which is null when there is none. The four number
         // types are parsed, and any other type is read as a nested bean from the child.
         Class type = setter.getParameterTypes()[0];
         Object value;
         if (type == String.class)
            value = Message.Utils.getChildCharacterData(child);
         else if (isNumber(type))
         {
            String text = Message.Utils.getChildCharacterData(child);
            // an empty number is left unset
            if (text == null)
               continue;
            // Trimmed first, so <Count> 4 </Count> gives Integer 4; text that still does not parse
            // throws NumberFormatException.
            value = parseNumber(type, text.trim());
         }
         else
            value = readBean(type, child);
         setter.invoke(bean, new Object[] { value });
      }
      return bean;
   }

   private void writeBean(StringBuffer out, String tag, Object bean, String indent) throws Exception
   {
      out.append(indent).append('<').append(tag).append('>').append(EOL);
      // Covers only the bean's own class, not its superclasses, and reflection does not promise
      // the fields come back in declaration order.
      Field[] fields = bean.getClass().getDeclaredFields();
      for (int i = 0; i < fields.length; i++)
      {
         if (Modifier.isStatic(fields[i].getModifiers()) || fields[i].isSynthetic())
            continue;
         String name = fields[i].getName();
         // The field name is joined to get and matched ignoring case, so field Total finds
         // getTotal.
         Method getter = findMethod(bean.getClass(), "get" + name, 0);
         if (getter == null)
            continue;
         Object value = getter.invoke(bean, new Object[0]);
         // null values are left out
         if (value == null)
            continue;
         // Numbers are written with toString, so Double 12.0 appears as 12.0.
         if (value instanceof String || value instanceof Number)
            out.append(indent).append("  <").append(name).append('>')
               .append(xmlEncodeValue(value.toString()))
               .append("</").append(name).append('>').append(EOL);
         else
            writeBean(out, name, value, indent + "  ");
      }
      out.append(indent).append("</").append(tag).append('>').append(EOL);
   }

   /**
    * Returns the first public method, inherited ones included, whose name matches ignoring case
    * and whose parameter count is equal; if overloads tie, whichever getMethods lists first wins.
    */
   private static Method findMethod(Class beanClass, String name, int parameterCount)
   {
      Method[] methods = beanClass.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         if (methods[i].getName().equalsIgnoreCase(name) && methods[i].getParameterCount() == parameterCount)
            return methods[i];
      }
      return null;
   }

   private static boolean isNumber(Class type)
   {
      return type == Integer.class || type == int.class
          || type == Long.class || type == long.class
          || type == Double.class || type == double.class
          || type == Float.class || type == float.class;
   }

   /**
    * Called only after isNumber, so a type that falls through every check is float or Float.
    */
   private static Object parseNumber(Class type, String text)
   {
      if (type == Integer.class || type == int.class)
         return Integer.valueOf(text);
      if (type == Long.class || type == long.class)
         return Long.valueOf(text);
      if (type == Double.class || type == double.class)
         return Double.valueOf(text);
      return Float.valueOf(text);
   }
}
