package com.g1.dcg.stage.type;

/** What a converter does with a value it cannot convert. */
public enum FailedTransformationAction {
	/** Stop the dataflow. */
	FailDataflow,
	/** Mark the record as failed and go on. */
	FailRecord,
	/** Use the default value of the target type. */
	UseDefaultValue
}
