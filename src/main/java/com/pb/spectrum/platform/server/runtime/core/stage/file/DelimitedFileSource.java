package com.pb.spectrum.platform.server.runtime.core.stage.file;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.annotations.DataflowStage;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a delimited text file, one record a line, into records of the named fields on its port
 * "out". A line whose field count differs from the settings' is malformed: it goes to
 * error_port (as the field "line") when the flow has that port, else it fails the stage.
 */
@DataflowStage(name = "Read from Delimited File", isPassthrough = false, settingsClass = DelimitedFileSettings.class)
public class DelimitedFileSource implements Stage {

	private static final String OUT_PORT = "out";
	private static final String ERROR_PORT = "error_port";

	@Override
	public void execute(StageContext context) throws StageException {
		DelimitedFileSettings settings = (DelimitedFileSettings) context.getSettings();
		DataMapFactory factory = (DataMapFactory) context.getInterface(DataMapFactory.class);
		OutputPort out = context.getOutputPort(OUT_PORT);
		OutputPort errors = context.getOutputPort(ERROR_PORT);
		List<String> fields = settings.getFields();
		Pattern delimiter = Pattern.compile(Pattern.quote(settings.getDelimiter()));
		try (BufferedReader reader = settings.openReader()) {
			String line;
			int number = 0;
			while ((line = reader.readLine()) != null && !context.isCancelled()) {
				number++;
				if (line.isEmpty()) {
					continue;
				}
				String[] values = delimiter.split(line, -1);
				DataMap record = factory.create();
				if (values.length != fields.size()) {
					if (errors == null) {
						throw new StageException("Line " + number + " has " + values.length + " fields, not " + fields.size());
					}
					record.put("line", line);
					errors.write(record);
					continue;
				}
				for (int i = 0; i < values.length; i++) {
					record.put(fields.get(i), values[i]);
				}
				out.write(record);
			}
		} catch (IOException e) {
			throw new StageException("Cannot read " + settings.getUrl() + ": " + e.getMessage(), e);
		}
	}
}
