// Stand-in for the LeadBolt ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

public final class LeadBoltHandler extends AdNetwork {
}
