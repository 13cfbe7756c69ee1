/*
 * Wraps another ServerOutputPort and forwards rows, data maps, schema, initialization, channel
 * lookup and proxy registration to it unchanged. The one exception is close, which reaches the
 * wrapped port only when the IterationSync given at construction reports it closeable. This lets
 * iterations call close freely without ending the shared output early. Stage and port id are not
 * forwarded but held on this proxy itself, so their getters return only what was set here.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.proxies;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.metadata.Schema;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.OutputPortProxy;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerOutputPort;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.StageLifecycle;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.nested.IterationSync;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * an OutputPortProxy that prevents closing the output port until all iterations have completed.
 * 
 * 
 */
public class IterationOutputPortProxy implements ServerOutputPort {
   static private final Log log = LogFactory.getLog(IterationOutputPortProxy.class);
   private final String name;
   private final ServerOutputPort outputPort;
   private final IterationSync iterationSync;
   /**
    * Held locally and never passed to the wrapped port; stays null until setStage is called.
    */
   private StageLifecycle stage;
   /**
    * Local port id, null until setPortId is called; the wrapped port's id is neither read nor
    * changed.
    */
   private String portId;
   
   
   /**
    * Both the wrapped port and the sync object are required: every delegating method and close
    * dereference them without a null check.
    */
   public IterationOutputPortProxy(String name, ServerOutputPort outputPort, IterationSync iterationSync) {
      this.name = name;
      this.outputPort = outputPort;
      this.iterationSync = iterationSync;
   }
   
   @Override
   public void writeRow(DataRow row) {
      outputPort.writeRow(row);
   }

   @Override
   public void write(DataMap data) {
      outputPort.write(data);
   }

   @Override
   public boolean isConnected() {
      return outputPort.isConnected();
   }

   @Override
   public void setSchema(Schema schema) {
      outputPort.setSchema(schema);
   }
   
   @Override
   public void initialize() {
      outputPort.initialize();
   }
   
   /**
    * A close made while iterations are still open is dropped, not queued. The wrapped port closes
    * only on a later close call that happens when isCloseable returns true, so the last iteration
    * must call close for the output to end.
    */
   @Override
   public void close() {
      // closed based on iteration status - closes output after all iteration closed
      if(iterationSync.isCloseable()) {
         outputPort.close();
      }      
   }
   
   
   @Override
   public Channel getChannel() {
      return outputPort.getChannel();
   }
   
   @Override
   public void addOutputPortProxy(int pos, OutputPortProxy proxy) {
      outputPort.addOutputPortProxy(pos, proxy);
   }
   
   @Override
   public void addOutputPortProxy(String id, OutputPortProxy proxy) {
      outputPort.addOutputPortProxy(id, proxy);
   }

   @Override
   public void removeOutputPortProxy(int pos, Class<? extends OutputPortProxy> proxyClass) {
      outputPort.removeOutputPortProxy(pos, proxyClass);
   }
   
   @Override
   public void removeOutputPortProxy(String id, Class<? extends OutputPortProxy> proxyClass) {
      outputPort.removeOutputPortProxy(id, proxyClass);
   }
   
   @Override
   public Schema getSchema() {
      return outputPort.getSchema();
   }

   /**
    * Returns this proxy's own field rather than asking the wrapped port, so the two can differ.
    */
   @Override
   public StageLifecycle getStage() {
      return stage;
   }
   
   @Override
   public void setStage(StageLifecycle stage) {
      this.stage = stage;
   }
   
   @Override
   public String getPortId() {
      return portId;
   }
   
   @Override
   public void setPortId(String id) {
      portId = id;
   }
}
