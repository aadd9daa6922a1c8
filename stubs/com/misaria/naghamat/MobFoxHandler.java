// Stand-in for the MobFox ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class MobFoxHandler extends AdNetwork {
}
