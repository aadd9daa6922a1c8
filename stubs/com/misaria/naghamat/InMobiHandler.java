// Stand-in for the InMobi ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class InMobiHandler extends AdNetwork {
}
