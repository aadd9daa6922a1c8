// Stand-in for the Heyzap ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class HeyzapHandler extends AdNetwork {
}
