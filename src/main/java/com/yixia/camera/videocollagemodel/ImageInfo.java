/*
 * Describes one slot by a width and height kept as strings and a top-left corner kept as a Point,
 * all fixed at construction.
 */
package com.yixia.camera.videocollagemodel;

import android.graphics.Point;

/**
 * One video slot of a collage frame, in frame pixels.
 */
public class ImageInfo {

	private String width;
	private String height;
	private String position;
	/**
	 * getStartingPoint returns this same Point, so moving it moves the slot for every holder of
	 * this ImageInfo.
	 */
	private Point startingPoint;

	public ImageInfo(String width, String height, String position, Point startingPoint) {
		this.width = width;
		this.height = height;
		this.position = position;
		this.startingPoint = startingPoint;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public Point getStartingPoint() {
		return startingPoint;
	}
}
