package com.g1.dcg.stage;

/**
 * A dataflow step: reads its input ports and writes its output ports until its inputs end.
 */
public interface Stage {

    void execute(StageContext context) throws StageException;
}
