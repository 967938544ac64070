/*
 * Plain JUnit checks, without Robolectric, of the Product catalog and of SkuDetails parsing.
 */
package com.welneza.ageoftitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rendatix.sg.google.util.SkuDetails;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;

public class ShopTest {
	@Test
	public void listsProductsWithTheirPrices() {
		Product product = new Product();
		// For id "1999" the catalog gives 19.99 money and 1999 diamonds; an id outside the six
		// listed gives null.
		assertEquals(19.99f, product.getProductInfo("1999").getMoney(), 0f);
		assertEquals(1999, product.getProductInfo("1999").getDiamond());
		assertNull(product.getProductInfo("2999"));
		assertEquals(6, product.getAllProductIdList().size());
		assertTrue(product.getAllProductIdList().containsAll(Arrays.asList("499", "999", "1999", "4999", "7499", "9999")));
	}

	@Test
	public void readsSkuDetails() throws JSONException {
		SkuDetails sku = new SkuDetails("{\"productId\":\"499\",\"price\":\"$4.99\",\"price_amount_micros\":\"4990000\"}");
		assertEquals("499", sku.getSku());
		assertEquals("$4.99", sku.getPrice());
		assertEquals("4990000", sku.getAmount());
		// A field absent from the JSON, here title, reads as an empty string, while a JSON array
		// instead of an object throws JSONException.
		assertEquals("", sku.getTitle());
	}

	@Test(expected = JSONException.class)
	public void refusesSkuDetailsThatAreNotAnObject() throws JSONException {
		new SkuDetails("[\"499\"]");
	}
}
