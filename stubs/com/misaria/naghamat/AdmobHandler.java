// Stand-in for the AdMob ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class AdmobHandler extends AdNetwork {
}
