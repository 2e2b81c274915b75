/*
 * Callback interface with one success method that receives product details and an integer package
 * identifier.
 */
package com.ralvora.privilege3.fragments.listeners;

import com.ralvora.privilege3.ProductDetails;

public interface DownloadInfoListener {

    public void onSuccess(ProductDetails productDetails, int packageId);
}
