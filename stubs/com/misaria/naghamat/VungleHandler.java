// Stand-in for the Vungle ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class VungleHandler extends AdNetwork {
}
