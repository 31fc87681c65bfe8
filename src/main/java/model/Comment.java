/*
 * Holds a comment's ids, author names, text, avatar path and creation time as strings. All are
 * fixed at construction except the id, which setId can replace.
 */
package model;

/**
 * One comment under a video.
 */
public class Comment {

	private String id;
	private String userId;
	private String username;
	private String fullname;
	private String comment;
	private String imagePath;
	/**
	 * Kept as the string given; no parsing or format check happens here.
	 */
	private String created_time;

	public Comment(String id, String userId, String username, String fullname, String comment,
			String imagePath, String created_time) {
		this.id = id;
		this.userId = userId;
		this.username = username;
		this.fullname = fullname;
		this.comment = comment;
		this.imagePath = imagePath;
		this.created_time = created_time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getComment() {
		return comment;
	}

	public String getImagePath() {
		// Null becomes an empty string, so callers can use the path without a null check.
		return imagePath == null ? "" : imagePath;
	}

	public String getCreated_time() {
		return created_time;
	}
}
