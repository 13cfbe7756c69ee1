package com.pb.spectrum.platform.server.runtime.core.stage.file;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringJoiner;

/**
 * Writes the records of its first input port to a delimited text file, one line a record, the
 * named fields in the settings' order (a missing field is written empty).
 */
@DataflowStage(name = "Write to Delimited File", isPassthrough = false, settingsClass = DelimitedFileSettings.class)
public class DelimitedFileSink implements Stage {

	@Override
	public void execute(StageContext context) throws StageException {
		DelimitedFileSettings settings = (DelimitedFileSettings) context.getSettings();
		InputPort in = context.getInputPort(0);
		try (BufferedWriter writer = settings.openWriter()) {
			DataMap record;
			while ((record = in.read()) != null) {
				StringJoiner line = new StringJoiner(settings.getDelimiter());
				for (String field : settings.getFields()) {
					Object value = record.get(field);
					line.add(value == null ? "" : value.toString());
				}
				writer.write(line.toString());
				writer.newLine();
			}
		} catch (IOException e) {
			throw new StageException("Cannot write " + settings.getUrl() + ": " + e.getMessage(), e);
		}
	}
}
