package com.pb.spectrum.platform.server.runtime.core.stage.passthrough;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

/**
 * Writes each record of its first input port unchanged to its first output port: the stage a
 * dataflow puts between an input and an output that it joins directly (a channel links one
 * port to one port).
 */
@DataflowStage(name = "Pass Through")
public class PassThroughStage implements Stage {

	@Override
	public void execute(StageContext context) throws StageException {
		InputPort in = context.getInputPort(0);
		OutputPort out = context.getOutputPort(0);
		DataMap record;
		while ((record = in.read()) != null) {
			out.write(record);
		}
	}
}
