// Stand-in for the AppBrain ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class AppBrainHandler extends AdNetwork {
}
