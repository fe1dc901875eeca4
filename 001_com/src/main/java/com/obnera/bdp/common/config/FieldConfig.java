package com.obnera.bdp.common.config;

/**
 * One column of a control file or a field file: its control name, other names, type and length.
 */
public class FieldConfig {

	private String ctlName;
	private String[] otherNames;
	private FieldType type;
	private int length;

	public String getCtlName() {
		return ctlName;
	}

	public void setCtlName(String ctlName) {
		this.ctlName = ctlName;
	}

	public String[] getOtherNames() {
		return otherNames;
	}

	public void setOtherNames(String[] otherNames) {
		this.otherNames = otherNames;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Lays the set values of the given config over this one; nulls and a zero length are not copied.
	 */
	public void merge(FieldConfig other) {
		if (other.ctlName != null) ctlName = other.ctlName;
		if (other.otherNames != null) otherNames = other.otherNames;
		if (other.type != null) type = other.type;
		if (other.length != 0) length = other.length;
	}
}
