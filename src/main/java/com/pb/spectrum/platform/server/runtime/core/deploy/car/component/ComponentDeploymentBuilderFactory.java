/*
 * Picks the builder for a parsed component deployment document. Only a root element named
 * "deployment" is accepted, and its version attribute selects the schema that the builder
 * validates against.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.Builder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComponentDeploymentBuilderFactory
{
   private static final String VERSION = "version";
   private static final String DEPLOYMENT = "deployment";

   public static Builder make(Document document,CarMetadata carMetaData) throws BuildException
   {
      Element root = document.getDocumentElement();
      String rootName=root.getNodeName();
      Builder builder;
      if(rootName.equals(DEPLOYMENT))
      {
         // An absent or unlisted version attribute makes the builder's validation fail with
         // BuildException.
         builder = new ComponentDeploymentBuilder(document.getDocumentElement(),carMetaData,document.getDocumentElement().getAttribute(VERSION));
         return builder;
      }
      else
      {
         // Any other root name raises the unchecked IllegalArgumentException instead of
         // BuildException.
         throw new IllegalArgumentException("Unable to create builder for root element " + document.getDocumentElement().getNodeName());
      }
   }

}
