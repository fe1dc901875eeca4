/*
 * Models a named gateway with a city and an IPv4 subnet section written as address/prefix length.
 * From that section it derives a per-octet mask and the masked network address. setMidValue() must
 * run before getMaskValue and getMidValue return anything but null. calculateMidValue masks a
 * hex-encoded address with the same mask, and its octets equal midValue's exactly when the address
 * lies in that subnet.
 */
package com.obnera.bdp.common.biz;

public class Sgw {
	private String city;
	private String name;
	private String section;

	//遮罩值、中值
	private AddressValue4 maskValue;
	private AddressValue4 midValue;

	public Sgw(String city, String name, String section) {
		this.city = city;
		this.name = name;
		this.section = section;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public AddressValue4 getMaskValue() {
		return maskValue;
	}

	public void setMaskValue(AddressValue4 maskValue) {
		this.maskValue = maskValue;
	}

	public AddressValue4 getMidValue() {
		return midValue;
	}

	public void setMidValue(AddressValue4 midValue) {
		this.midValue = midValue;
	}

	public Sgw setMidValue() {
		//Section = ip/掩码位数
		String[] ss = section.split("/");
		//IP段
		String[] ipSegArr = ss[0].trim().split("\\.");

		//掩码位数
		int netBitNum = Integer.parseInt(ss[1].trim());
		//主机位数
		int hostBitNum = 32 - netBitNum;

		//生成掩码
		StringBuilder binaryMaskSb = new StringBuilder();
		// Builds a 32-character bit string, prefix ones followed by host zeros, which the loop
		// below slices into four 8-bit octets.
		for(int i = 0; i < netBitNum; i++) binaryMaskSb.append("1");
		for(int i = 0; i < hostBitNum; i++) binaryMaskSb.append("0");
		String binaryMask = binaryMaskSb.toString();

		maskValue = new AddressValue4(netBitNum);
		midValue = new AddressValue4(netBitNum);
		for(int i = 0; i < 4; i++){
			maskValue.setValue(i, Integer.parseInt(binaryMask.substring(i*8, (i+1)*8), 2));
			// Each network octet is the address octet ANDed with the mask octet, e.g. 2 & 240 = 0
			// for the third octet above.
			midValue.setValue(i, Integer.parseInt(ipSegArr[i].trim()) & maskValue.getValue(i));
		}

		return this;
	}

	@Override
	public String toString() {
		return this.name + "\t" + this.section;
	}

	public static AddressValue4 calculateMidValue(String hexIp, AddressValue4 maskValue){
		AddressValue4 midValue = new AddressValue4(maskValue.getMask());
		for(int i = 0; i < 4; i++){
			midValue.setValue(i, (Integer.parseInt(hexIp.substring(i*2, (i+1)*2), 16)) & maskValue.getValue(i));
		}
		return midValue;
	}

	@Deprecated
	public static boolean matchSubnet(String hexIp, AddressValue4 maskValue, AddressValue4 midValue){
		for(int i = 0; i < 4; i++){
			if((Integer.parseInt(hexIp.substring(i*2, (i+1)*2), 16) & maskValue.getValue(i)) !=  midValue.getValue(i)){
				return false;
			}
		}
		return true;
	}

	public static void main(String[] args) {
	}

}
