/*
 * Pairs a clip's video string with an image string, the frame size as strings and the slot it
 * fills, all fixed at construction.
 */
package com.yixia.camera.videocollagemodel;

/**
 * A recorded clip placed in a collage slot.
 */
public class VideoItem {

	private String image;
	private String video;
	/**
	 * Width and height stay strings as in CollageItem; parse them before any arithmetic.
	 */
	private String imageWidth;
	private String imageHeight;
	private ImageInfo imageInfo;

	public VideoItem(String image, String video, String imageWidth, String imageHeight, ImageInfo imageInfo) {
		this.image = image;
		this.video = video;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageInfo = imageInfo;
	}

	public String getImage() {
		return image;
	}

	public String getVideo() {
		return video;
	}

	public String getImageWidth() {
		return imageWidth;
	}

	public String getImageHeight() {
		return imageHeight;
	}
}
