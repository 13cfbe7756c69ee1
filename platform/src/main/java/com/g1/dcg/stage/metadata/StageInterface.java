/*
 * Binds a stage's interface to an XML "interface" root element, with the name as an attribute and
 * three wrapped lists. Each setter accepts any List. Null becomes an empty list, an ArrayList is
 * kept as the same object the caller holds, and any other list is copied. The fields therefore
 * always hold non-null ArrayLists for the getters to return. checkEquivalent compares two
 * interfaces position by position through portsEquivalent and ignores their names.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/** What a stage shows to a dataflow: its input and output ports and its options. */
@XmlRootElement(name = "interface")
@XmlAccessorType(XmlAccessType.FIELD)
public class StageInterface implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;

	@XmlElementWrapper(name = "input_ports")
	@XmlElement(name = "port")
	private ArrayList<Port> inputPorts = new ArrayList<Port>();

	@XmlElementWrapper(name = "output_ports")
	@XmlElement(name = "port")
	private ArrayList<Port> outputPorts = new ArrayList<Port>();

	@XmlElementWrapper(name = "options")
	@XmlElement(name = "option")
	private ArrayList<Option> options = new ArrayList<Option>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Port> getInputPorts() {
		return inputPorts;
	}

	public void setInputPorts(List<Port> inputPorts) {
		// For example, a LinkedList of two ports is copied into a new ArrayList, while an
		// ArrayList is stored as is and stays shared with the caller.
		this.inputPorts = inputPorts == null ? new ArrayList<Port>() : inputPorts instanceof ArrayList ? (ArrayList<Port>) inputPorts : new ArrayList<Port>(inputPorts);
	}

	public ArrayList<Port> getOutputPorts() {
		return outputPorts;
	}

	public void setOutputPorts(List<Port> outputPorts) {
		this.outputPorts = outputPorts == null ? new ArrayList<Port>() : outputPorts instanceof ArrayList ? (ArrayList<Port>) outputPorts : new ArrayList<Port>(outputPorts);
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public void setOptions(List<Option> options) {
		this.options = options == null ? new ArrayList<Option>() : options instanceof ArrayList ? (ArrayList<Option>) options : new ArrayList<Option>(options);
	}

	/**
	 * True when the other interface has the same ports (names and field names and types, in
	 * order) and the same options (names and types).
	 */
	public boolean checkEquivalent(StageInterface other) {
		if (other == null) {
			return false;
		}
		// The option count is checked before the loop so that other.options.get(i) cannot run past
		// the end.
		if (!portsEquivalent(inputPorts, other.inputPorts) || !portsEquivalent(outputPorts, other.outputPorts)
				|| options.size() != other.options.size()) {
			return false;
		}
		for (int i = 0; i < options.size(); i++) {
			Option a = options.get(i);
			Option b = other.options.get(i);
			// Objects.equals counts two null names or two null types as equal.
			if (!Objects.equals(a.getName(), b.getName()) || !Objects.equals(a.getType(), b.getType())) {
				return false;
			}
		}
		return true;
	}

	private static boolean portsEquivalent(List<Port> a, List<Port> b) {
		// Comparing sizes first keeps b.get(i) in range.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			Port pa = a.get(i);
			Port pb = b.get(i);
			if (!Objects.equals(pa.getName(), pb.getName())
					|| !Objects.equals(String.valueOf(pa.getSchema()), String.valueOf(pb.getSchema()))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// This may return null when no name is set.
		return name;
	}
}
