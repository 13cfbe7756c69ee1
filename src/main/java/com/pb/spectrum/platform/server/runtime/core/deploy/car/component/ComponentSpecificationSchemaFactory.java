/*
 * Maps the version string of a component deployment document to a classpath-relative XSD resource
 * path, through one eagerly created shared instance. The lookup is an exact string match: "7.0"
 * finds the 7.0 schema, but "7" or "7.00" is rejected.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car.component;

import java.util.HashMap;
import java.util.Map;

public class ComponentSpecificationSchemaFactory
{
   private final static String XML_VERSION_27 = "2.7";
   private final static String XML_VERSION_60 = "6.0";
   private final static String XML_VERSION_70 = "7.0";
   private final static String XML_SCHEMA_PATH_70 = "com/pb/spectrum/platform/server/runtime/core/deploy/car/ComponentDeployment-7.0.xsd";
   private final static String XML_SCHEMA_PATH_60 = "com/pb/spectrum/platform/server/runtime/core/deploy/car/ComponentDeployment-6.0.xsd";
   private final static String XML_SCHEMA_PATH_27 = "com/pb/spectrum/platform/server/runtime/core/deploy/car/ComponentDeployment-2.7.xsd";
   private final static ComponentSpecificationSchemaFactory instance = new ComponentSpecificationSchemaFactory();
   /**
    * Filled only in the private constructor and never changed afterwards.
    */
   private Map<String,String> schemaPaths = new HashMap<String,String>();

   private ComponentSpecificationSchemaFactory()
   {
      schemaPaths.put(XML_VERSION_27,XML_SCHEMA_PATH_27);
      schemaPaths.put(XML_VERSION_60,XML_SCHEMA_PATH_60);
      schemaPaths.put(XML_VERSION_70,XML_SCHEMA_PATH_70);
      }

   public static ComponentSpecificationSchemaFactory getInstance()
   {
      return instance;
   }
   public String getSchemaPath(String versionStr)
   {
      // An unknown version or a null one misses the map and leads to the exception below.
      String schemaPath = instance.schemaPaths.get(versionStr);
      if (schemaPath == null)
         {
         throw new IllegalArgumentException("Unsupported component specification version: "+versionStr);
      }
      return schemaPath;
   }
}
