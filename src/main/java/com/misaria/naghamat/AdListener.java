/*
 * Marker type passed to AdNetwork.showAd; it declares no methods.
 */
package com.misaria.naghamat;

interface AdListener {
}
