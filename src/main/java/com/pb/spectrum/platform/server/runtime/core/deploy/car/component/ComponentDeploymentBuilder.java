/*
 * Parses and checks the XML of a component deployment, then turns it into a ComponentDeployment.
 * Both constructors validate the whole document against the XSD chosen by the version string, so
 * construction fails before build can run on an invalid document. build first builds every
 * interface element, then indexes the interfaces by name. Each stage element is then built with
 * that index and the car metadata, so stages can refer to interfaces.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.SchemaValidator;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.BuildException;
import com.pb.spectrum.platform.server.runtime.core.deploy.builder.Builder;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder.StageInterfaceBuilder;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.stage.builder.StageSpecificationBuilderFactory;
import com.pb.spectrum.platform.server.runtime.core.util.xml.AbstractBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentDeploymentBuilder extends AbstractBuilder
{
   private static final String INTERFACE_SPEC = "interface";
   private static final String STAGE_SPEC = "stage";
   private static final Log log = LogFactory.getLog(ComponentDeploymentBuilder.class);
   private CarMetadata carMetaData;
   private String version;

   /**
    * version is assigned before validate because validate reads it to choose the schema.
    */
   public ComponentDeploymentBuilder(String xml, CarMetadata carMetaData, String version) throws BuildException
   {
      super(xml);
      this.carMetaData = carMetaData;
      this.version = version;
      validate(xml);
   }

   public ComponentDeploymentBuilder(Element rootElement, CarMetadata carMetaData, String version) throws BuildException
   {
      super(rootElement);
      this.carMetaData = carMetaData;
      this.version = version;
      // The owner document is serialized back to text because the validator takes a string, so the
      // whole document is checked, not only this element.
      validate(XMLUtil.asXML(rootElement.getOwnerDocument()));
   }

   /**
    * Any failure becomes BuildException, including the IllegalArgumentException thrown for an
    * unsupported version.
    */
   protected void validate(String xml) throws BuildException
   {
      try
      {
         String schemaPath = ComponentSpecificationSchemaFactory.getInstance().getSchemaPath(version);
         new SchemaValidator().validate(xml,schemaPath);
      }
      catch (Exception e)
      {
         throw new BuildException("Invalid CAR specification: Failed schema validation.", e);
      }
   }

   @Override
   public Object build() throws BuildException
   {
      log.trace("building ComponentDeployment");
      ComponentDeployment deployment = new ComponentDeployment();
      // Interfaces must be built before stages, because the stage builders receive the name map
      // made from them.
      List interfaceSpecs = getInterfaceSpecs();
      Map interfaceMap = getInterfaceMap(interfaceSpecs);
      deployment.setStageInterfaces(interfaceSpecs);
      deployment.setStageSpecifications(getStageSpecs(interfaceMap));
      return deployment;
   }

   private Map getInterfaceMap(List interfaceSpecs)
   {
      Map interfaceMap = new HashMap();
      if (interfaceSpecs != null)
      {
         for (Object interfaceSpec : interfaceSpecs)
         {
            StageInterface currentSpec = (StageInterface)interfaceSpec;
            // If two interfaces share a name, the later one replaces the earlier one in the map,
            // but both stay in the list given to the deployment.
            interfaceMap.put(currentSpec.getName(), currentSpec);
         }
      }
      return interfaceMap;
   }

   private List getInterfaceSpecs() throws BuildException
   {
      List interfaceSpecs = new ArrayList();
      NodeList interfaceNodes = getNodes(specElement, INTERFACE_SPEC);
      for (int i = 0; i < interfaceNodes.getLength(); i++)
      {
         Element currentElement = (Element) interfaceNodes.item(i);
         // A BuildException from any one interface element ends the whole build.
         interfaceSpecs.add(new StageInterfaceBuilder(currentElement).build());
      }
      return interfaceSpecs;
   }

   private List getStageSpecs(Map<String, StageInterface> interfaceSpecs) throws BuildException
   {
      List stageSpecs = new ArrayList();
      NodeList nodeList = getNodes(specElement, STAGE_SPEC);
      for (int i = 0; i < nodeList.getLength(); i++)
      {
         Element currentElement = (Element) nodeList.item(i);
         // The factory picks the builder for each stage element, and it receives the interface map
         // and the car metadata.
         Builder builder = StageSpecificationBuilderFactory.make(currentElement, interfaceSpecs, carMetaData);
         stageSpecs.add(builder.build());
      }
      return stageSpecs;
   }


}
