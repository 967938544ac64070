/*
 * Holds one purchasable item: its id, its price and the diamonds it grants, all assigned in the
 * constructor and read through getters.
 */
package com.welneza.ageoftitan;

class ProductInfo {

	String productId;
	/**
	 * Kept as a float, so 4.99f is the nearest float value, not an exact decimal.
	 */
	float money;
	int diamond;

	public ProductInfo(String productId, float productMoney, int productDiamond) {
		this.productId = productId;
		this.money = productMoney;
		this.diamond = productDiamond;
	}

	public int getDiamond() {
		return diamond;
	}

	public float getMoney() {
		return money;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "productId=" + productId + ", money=" + money + ", diamond=" + diamond;
	}
}
