package com.obnera.bdp.common.biz;

import java.util.Arrays;

/**
 * The four octets of an IPv4 value (a mask or a masked address) with the mask bit count it was
 * made for. Equal when mask and octets are equal.
 */
public class AddressValue4 {
	private int mask;
	private int[] values = new int[4];

	public AddressValue4(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}

	public void setValue(int idx, int value) {
		values[idx] = value;
	}

	public int getValue(int idx) {
		return values[idx];
	}

	@Override
	public int hashCode() {
		return 31 * mask + Arrays.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AddressValue4))
			return false;
		AddressValue4 other = (AddressValue4) obj;
		return mask == other.mask && Arrays.equals(values, other.values);
	}
}
