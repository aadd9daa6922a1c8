// Stand-in for the Airpush ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class AirpushHandler extends AdNetwork {
}
