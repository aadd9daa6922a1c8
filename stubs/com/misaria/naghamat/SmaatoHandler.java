// Stand-in for the Smaato ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class SmaatoHandler extends AdNetwork {
}
