package com.google.android.maps;

/**
 * Stand-in for the maps add-on library's Overlay: something a MapView holds over its map.
 */
public abstract class Overlay {
}
