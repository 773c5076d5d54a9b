package cn.com.talvevo.ida.util.pki.config;

/**
 * The enum Cloud mechine type.
 */
public enum CloudMechineType {
	/**
	 * Ali cloud mechine type.
	 */
	Ali(""), 
	/**
	 * Swxa cloud mechine type.
	 */
	SWXA("SWXA"),
	/**
	 * Aws cloud mechine type.
	 */
	AWS("AWS"),
	/**
	 * Wst cloud mechine type.
	 */
	WST("WST");
	private String name;

	/**
	 * Each constant carries a fixed tag that getName() returns. Ali's tag is empty, so its name()
	 * and getName() differ.
	 */
	CloudMechineType(String name) {
		this.name = name;
	}

	/**
	 * Gets name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
