package cn.com.talvevo.mctk.cert.constant;

/**
 * Device attributes a certificate application can carry, by their request names.
 */
public enum CertAndroidAttrEnum {
	DEVICE_TYPE(CertConfigConstant.ANDROID_DEVICE_TYPE),
	DEVICE_ID(CertConfigConstant.ANDROID_DEVICE_ID);

	private final String attr;

	CertAndroidAttrEnum(String attr) {
		this.attr = attr;
	}

	public String getAttr() {
		return attr;
	}
}
