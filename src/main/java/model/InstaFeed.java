package model;

/**
 * A video row of the (unused) ListVideoAdapter; filled by Gson only.
 */
public class InstaFeed {

	private String username;
	private String created;
	private String description;
	private String picture;
	private String videoimage;

	public String getUsername() {
		return username;
	}

	public String getCreated() {
		return created;
	}

	public String getDescription() {
		return description;
	}

	public String getPicture() {
		return picture;
	}

	public String getVideoimage() {
		return videoimage;
	}
}
