// Stand-in for the Millennial Media ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class MillennialHandler extends AdNetwork {
}
