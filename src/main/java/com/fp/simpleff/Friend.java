/*
 * Holds a contact's display name and the location parsed from its geo-tagged note.
 */
package com.fp.simpleff;

import android.location.Location;

public class Friend {
	public Location itsLocation = null;
	public String itsName = null;

	public Friend(Location aLocation, String aName) {
		itsLocation = aLocation;
		itsName = aName;
	} // Friend(Location, String)
}// class Friend
