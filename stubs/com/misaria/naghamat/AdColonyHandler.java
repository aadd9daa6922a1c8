// Stand-in for the AdColony ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class AdColonyHandler extends AdNetwork {
}
