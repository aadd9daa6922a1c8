// Stand-in for the Chartboost ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class ChartboostHandler extends AdNetwork {
}
