/*
 * Stand-in for the licence server's record of one module a client has open (shared model of an
 * outside host): the product it belongs to.
 */
package console;

public class ModuleInfo {

	private String productDesc;

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
}
