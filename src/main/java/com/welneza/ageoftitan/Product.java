/*
 * Builds a fixed catalog of six products keyed by id string, each pairing a price with a diamond
 * amount. The map is filled once in the constructor; callers then look up one entry by id or
 * collect every id.
 */
package com.welneza.ageoftitan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Product {
	
	Map<String, ProductInfo> mProduct = new HashMap<String, ProductInfo>();
	
	public Product() {
		// In each entry, the id and the diamond count both equal the price in cents. For example,
		// 4.99 gives id "499" and 499 diamonds.
		ProductInfo p499 = new ProductInfo("499", 4.99f, 499);
		ProductInfo p999 = new ProductInfo("999", 9.99f, 999);
		ProductInfo p1999 = new ProductInfo("1999", 19.99f, 1999);
		ProductInfo p4999 = new ProductInfo("4999", 49.99f, 4999);
		ProductInfo p7499 = new ProductInfo("7499", 74.99f, 7499);
		ProductInfo p9999 = new ProductInfo("9999", 99.99f, 9999);
		
		mProduct.put("499", p499);
		mProduct.put("999", p999);
		mProduct.put("1999", p1999);
		mProduct.put("4999", p4999);
		mProduct.put("7499", p7499);
		mProduct.put("9999", p9999);
	}
	
	public ProductInfo getProductInfo(String productId) {
		// Returns null for any id that is not one of the six keys.
		return mProduct.get(productId);
	}
	
	public List<String> getAllProductIdList() {
		List<String> productList = new ArrayList<String>();
		// Follows HashMap iteration order, so the ids come back unsorted rather than in price
		// order.
		for (ProductInfo info : mProduct.values()) {
			productList.add(info.getProductId());
		}
		return productList;
	}

}
