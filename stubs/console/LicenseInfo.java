/*
 * Stand-in for the licence server's record of one licensed product (shared model of an outside
 * host).
 */
package console;

public class LicenseInfo {

	private String productDesc;

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
}
