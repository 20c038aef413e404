package com.meldaria.util;

/** A field of a bean as BeanMetaData reads it. */
public class FieldInfo {
	private String name;
	private String label;
	private String type;
	private String mask;
	private String formVariable;
	private String attribImg;
	private String attribTd;

	public FieldInfo(String name, String label, String type, String mask, String formVariable, String attribImg,
		String attribTd) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.mask = mask;
		this.formVariable = formVariable;
		this.attribImg = attribImg;
		this.attribTd = attribTd;
	}

	@Override
	public String toString() {
		return "FieldInfo[name=" + name + ", label=" + label + ", type=" + type + ", mask=" + mask + ", formvariable="
			+ formVariable + ", attribimg=" + attribImg + ", attribtd=" + attribTd + "]";
	}
}
