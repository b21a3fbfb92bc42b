// Stand-in for the DeltaDNA SDK's Transaction: a "transaction" event with the transaction params.
package com.deltadna.android.sdk;

public class Transaction<T> extends Event<T> {
	public Transaction(String name, String type, Product received, Product spent) {
		super("transaction");
		putParam("transactionName", name);
		putParam("transactionType", type);
		putParam("productsReceived", received);
		putParam("productsSpent", spent);
	}

	public void setReceipt(String receipt) {
		putParam("transactionReceipt", receipt);
	}

	public void setProductId(String productId) {
		putParam("productID", productId);
	}

	public void setServer(String server) {
		putParam("transactionServer", server);
	}
}
