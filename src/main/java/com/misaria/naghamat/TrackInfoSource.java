/*
 * Has no members; implementing it only adds a type.
 */
package com.misaria.naghamat;

interface TrackInfoSource {
}
