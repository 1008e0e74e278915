/*
 * Declares a show and close pair of methods for an ad.
 */
package com.renvanex.toutiaoad.ui;

public interface IToutiaoNativeAd {
    void showAd();
    void closeAd();

}
