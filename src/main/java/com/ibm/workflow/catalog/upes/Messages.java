package com.ibm.workflow.catalog.upes;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The messages of the responders: each key is looked up in the core bundle first, then in the
 * bundles that responders added, in the order they were added.
 */
public final class Messages
{
   private static final String CORE_BUNDLE = "com.ibm.workflow.catalog.upes.UpesCoreMessages";

   /**
    * This is loaded when the class is first used. A missing core bundle makes that first use fail.
    */
   private static final ResourceBundle core = ResourceBundle.getBundle(CORE_BUNDLE);

   // bundles added by the responders
   private static final List upesBundles = new Vector();

   private Messages()
   {
   }

   public static String get(String key)
   {
      // On a key found in both, the core bundle always wins over the responders' bundles.
      if (core.containsKey(key))
         return core.getString(key);
      // Add and remove lock this same Vector, so holding it keeps the list from changing during
      // the walk.
      synchronized (upesBundles)
      {
         Iterator it = upesBundles.iterator();
         while (it.hasNext())
         {
            ResourceBundle bundle = (ResourceBundle)it.next();
            if (bundle.containsKey(key))
               return bundle.getString(key);
         }
      }
      throw new MissingResourceException("No message for key " + key, CORE_BUNDLE, key);
   }

   public static String get(String key, Object arg)
   {
      // The argument fills {0}. For example, "Queue {0}" with "IN" gives "Queue IN".
      return MessageFormat.format(get(key), new Object[] { arg });
   }

   public static void addUpesResourceBundle(ResourceBundle bundle)
   {
      upesBundles.add(bundle);
   }

   public static void removeUpesResourceBundle(ResourceBundle bundle)
   {
      // Only the first equal entry is removed, so a bundle added twice is still listed once.
      upesBundles.remove(bundle);
   }
}
