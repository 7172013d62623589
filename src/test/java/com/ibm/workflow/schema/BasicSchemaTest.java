/*
 * Checks that BasicSchema, built with an empty container, reports its expected default namespace
 * and requester class and returns no hidden namespace.
 */
package com.ibm.workflow.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.workflow.util.msg.Requester;

import org.junit.Test;

public class BasicSchemaTest
{
   @Test
   public void namesItsNamespaceAndRequester() throws Exception
   {
      BasicSchema schema = new BasicSchema(new Schema.Container() {});
      assertEquals("http://ibm.com/workflow/schema/", schema.getDefaultNamespace());
      assertEquals(Requester.class, schema.getRequesterClass());
      assertNull(schema.getHiddenNamespace());
   }
}
