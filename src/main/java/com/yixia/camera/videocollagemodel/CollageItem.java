/*
 * Holds one collage frame's data as strings, set once in the constructor and read through getters.
 * getArrImages hands out the same ArrayList it holds, so a caller that changes that list changes
 * the item.
 */
package com.yixia.camera.videocollagemodel;

import java.util.ArrayList;

/**
 * A collage frame (an asset image) with its video slots. Travels as Gson ("collageObject").
 */
public class CollageItem {

	private String id;
	private String flag;
	private String path;
	/**
	 * Counts and sizes are kept as strings, so callers must parse them before doing any
	 * arithmetic.
	 */
	private String nbOfImages;
	private String imageWidth;
	private String imageHeight;
	private ArrayList<ImageInfo> arrImages;

	public CollageItem(String id, String flag, String path, String nbOfImages, String imageWidth,
			String imageHeight, ArrayList<ImageInfo> arrImages) {
		this.id = id;
		this.flag = flag;
		this.path = path;
		this.nbOfImages = nbOfImages;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.arrImages = arrImages;
	}

	public String getPath() {
		return path;
	}

	public String getNbOfImages() {
		return nbOfImages;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public ArrayList<ImageInfo> getArrImages() {
		return arrImages;
	}
}
