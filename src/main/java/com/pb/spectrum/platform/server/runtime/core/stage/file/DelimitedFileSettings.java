/*
 * Parses the delimited file stages' XML settings and opens the file they name for reading or
 * writing. initialize must run first: it fills the URL, encoding, delimiter and field list that
 * openReader, openWriter and the getters use. A file URL is opened through NIO paths; any other
 * protocol goes through the URL's own stream or connection.
 */
package com.pb.spectrum.platform.server.runtime.core.stage.file;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.URLProvider;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.platform.server.runtime.core.job.StreamLocationUnmarshaller;
import com.pb.spectrum.platform.server.runtime.core.protocol.esfile.ESFileURLConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of the delimited file stages: the file's stream location (path, protocol, host, port,
 * encoding), the field delimiter (default ",") and the record's field names in file order, e.g.
 * {@code <settings><location><path>/in.csv</path></location><fields>id,name</fields></settings>}.
 */
public class DelimitedFileSettings implements Settings, URLProvider {

	private URL url;
	private String encoding;
	private String delimiter;
	private final List<String> fields = new ArrayList<String>();

	@Override
	public ValidationResults initialize(String settings) throws StageException {
		ValidationResults results = new ValidationResults();
		try {
			Element root = XMLUtil.createDocument(settings).getDocumentElement();
			StreamLocationUnmarshaller location = new StreamLocationUnmarshaller(root);
			url = location.getUrl();
			encoding = location.getEncoding() == null ? "UTF-8" : location.getEncoding();
			delimiter = text(root, "delimiter", ",");
			// Fields are always split on commas, whatever the delimiter; names are trimmed and
			// blank ones dropped, so " a, ,b" gives [a, b].
			for (String field : text(root, "fields", "").split(",")) {
				if (!field.trim().isEmpty()) {
					fields.add(field.trim());
				}
			}
		} catch (Exception e) {
			// Any parse failure, malformed XML included, becomes a StageException, while a missing
			// path or an empty field list is reported below as a validation error.
			throw new StageException("Invalid delimited file settings: " + e.getMessage(), e);
		}
		if (url == null) {
			results.addError("No file path is set");
		}
		if (fields.isEmpty()) {
			results.addError("No fields are named");
		}
		return results;
	}

	private static String text(Element root, String name, String defaultValue) {
		NodeList nodes = root.getElementsByTagName(name);
		// Takes the first element of that name anywhere under root, not only among direct
		// children. An absent element gives the default, and an empty one gives the empty string.
		return nodes.getLength() == 0 ? defaultValue : nodes.item(0).getTextContent();
	}

	@Override
	public URL getUrl() {
		return url;
	}

	@Override
	public void setUrl(URL url) {
		this.url = url;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public List<String> getFields() {
		return fields;
	}

	BufferedReader openReader() throws IOException {
		if ("file".equals(url.getProtocol())) {
			return Files.newBufferedReader(path(), Charset.forName(encoding));
		}
		return new BufferedReader(new InputStreamReader(url.openStream(), encoding));
	}

	BufferedWriter openWriter() throws IOException {
		if ("file".equals(url.getProtocol())) {
			Path path = path();
			if (path.getParent() != null) {
				// Creates missing parent folders so a file can be written into a new folder; a
				// bare relative name has no parent and skips this.
				Files.createDirectories(path.getParent());
			}
			return Files.newBufferedWriter(path, Charset.forName(encoding));
		}
		URLConnection connection = url.openConnection();
		// an esfile connection comes connected, its output open
		if (!(connection instanceof ESFileURLConnection)) {
			connection.setDoOutput(true);
		}
		return new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), encoding));
	}

	private Path path() throws IOException {
		try {
			return Paths.get(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return Paths.get(url.getPath());
		}
	}
}
