/*
 * Base of the typed condition values. Each subclass fixes one TYPE and wraps a single Comparable
 * payload in the public value field. TYPE gives every kind a one-character abbreviation, which
 * convertToType and AbValueOf use to resolve text. toValue turns a TYPE plus a string into the
 * matching subclass, whose string constructor does the parsing. Equality, hashing, ordering and
 * toString all look at the payload alone.
 */
package com.obnera.bdp.common.condition;

import java.io.Serializable;

public abstract class Value<T extends Comparable> implements Serializable {
	
	private static final long serialVersionUID = -1692293010996631291L;
	
	/**
	 * 按类型名称或缩写解析类型，无法识别时返回null
	 */
	public static TYPE convertToType(String text) {
		// Matching ignores case and surrounding blanks, and tries the name before the
		// abbreviation. So " n " and "number" both give NUMBER, while unknown text gives null.
		if(text == null) return null;
		text = text.trim().toUpperCase();
		for(TYPE type : TYPE.values()) {
			if(text.equals(type.name())) return type;
			if(text.equals(type.Ab())) return type;
		}
		return null;
	}
	
	public static enum TYPE {
		TEXT {
			@Override
			public String Ab() {return "_";}
			@Override
			public String getDescription() {return "文本";}
		},
		NUMBER {
			@Override
			public String Ab() {return "N";}
			@Override
			public String getDescription() {return "数值";}
		},
		DATE {
			@Override
			public String Ab() {return "D";}
			@Override
			public String getDescription() {return "日期";}
		},
		FLOAT {
			@Override
			public String Ab() {return "F";}
			@Override
			public String getDescription() {return "浮点";}
		},
		TIME {
			@Override
			public String Ab() {return "T";}
			@Override
			public String getDescription() {return "时间";}
		},
		BOOL {
			@Override
			public String Ab() {return "B";}
			@Override
			public String getDescription() {return "布尔";}
		},
		CLOB {
			@Override
			public String Ab() {return "C";}
			@Override
			public String getDescription() {return "大文本";}
		},
		RESOURCE {
			@Override
			public String Ab() {return "R";}
			@Override
			public String getDescription() {return "资源";}
		};
		
		public abstract String Ab();
		public abstract String getDescription();
		
		/**
		 * Matches by prefix in declaration order, so the first TYPE whose abbreviation starts the
		 * text wins. "N12" gives NUMBER, while "X1", null and empty text all give TEXT.
		 */
		public TYPE AbValueOf(String ab) {
			if(ab == null || ab.length()<1) return TEXT;
			
			for(TYPE type : TYPE.values()) {
				if(ab.startsWith(type.Ab())) return type;
			}
			
			return TEXT;
		}
	}

	public T value = null;
	
	public Value() {
	}
	public Value(T value) {
		this.value = value;
	}
	
	public abstract TYPE getType();
	
	public final boolean isTypeOf(TYPE type) {
		return (type == this.getType());
	}
	
	public Value<T> setValue(T value) {
		this.value = value;
		return this;
	}
	public T getValue() {
		return value;
	}
	public abstract byte[] getValueBytes();
	
	/**
	 * Compares payloads only, not TYPE, so a ValueText and a ValueResource holding the same string
	 * are equal, and two null payloads are equal; hashCode follows the same rule.
	 */
	@Override
	public final boolean equals(Object obj) {
		if(obj == this) return true;
		if(obj == null) return false;
		if(!(obj instanceof Value)) return false;
		Value v = (Value) obj;
		
		if(this.value == v.value) return true;
		if(this.value == null) return false;
		
		return this.value.equals(v.value);
	}
	
	public final boolean isSameType(Value obj) {
		if(obj == null) return false;
		return (obj.getType() == getType());
	}
	
	@Override
	public String toString() {
		if(this.value == null) return "";
		return value.toString();
	}

	public boolean isNull() {
		return (value == null);
	}
	public Value<T> setNull() {
		this.value = null;
		return this;
	}
	
	/**
	 * A null payload sorts before any non-null one, and a null argument sorts first of all.
	 * Otherwise the payloads' own compareTo decides, which throws ClassCastException if the two
	 * payload classes cannot be compared.
	 */
	@SuppressWarnings("unchecked")
	public int compareTo(Value other) {
		if(other == this) return 0;
		if(other == null) return 1;
		if(this.value == other.value) return 0;
		if(this.value == null) return -1;
		if(other.value == null) return 1;
		return value.compareTo(other.value);
	}
	
	@Override
	public final int hashCode() {
		if(value == null) return 0;
		return value.hashCode();
	}
	
	public abstract Value<T> clone();
	
	/**
	 * 通过字符串值构建Value对象
	 */
	public static Value toValue(Value.TYPE type, String value) {
		// Parsing happens in the chosen constructor, so bad text for NUMBER, FLOAT or DATE
		// surfaces here as NumberFormatException.
		switch (type) {
		case TEXT:
			return new ValueText(value);
		case RESOURCE:
			return new ValueResource(value);
		case NUMBER:
			return new ValueNumber(value);
		case DATE:
			return new ValueDate(value);
		case BOOL:
			return new ValueBool(value);
		case TIME:
			return new ValueTime(value);
		case FLOAT:
			return new ValueFloat(value);
		case CLOB:
			return new ValueClob(value);
		default:
			return null;
		}
	}
	
}
