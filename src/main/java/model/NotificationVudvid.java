/*
 * Holds one notification: who acted, on which video, its text and date, whether the viewer follows
 * that user, and which of the four kinds it is. All fields are fixed at construction except the
 * follow flag. Three getters turn null into an empty string.
 */
package model;

/**
 * One entry of the notifications list.
 */
public class NotificationVudvid {

	/**
	 * Chooses which kind of entry a row shows; a status passed as null stays null.
	 */
	public static enum NotificationStatus {
		LIKE, FOLLOWING, COMMENT, MENTION
	}

	private String id;
	private String userid;
	private String videoId;
	private String username;
	private String fullName;
	private String userPhoto;
	private String videoImage;
	private String text;
	private String date;
	private boolean iFollow;
	private NotificationStatus status;

	public NotificationVudvid(String id, String userid, String videoId, String username, String fullName,
			String userPhoto, String videoImage, String text, String date, Boolean iFollow,
			NotificationStatus status) {
		this.id = id;
		this.userid = userid;
		this.videoId = videoId;
		this.username = username;
		this.fullName = fullName;
		this.userPhoto = userPhoto;
		this.videoImage = videoImage;
		this.text = text;
		this.date = date;
		// The parameter is a Boolean but the field is a boolean, so passing null throws a
		// NullPointerException on unboxing.
		this.iFollow = iFollow;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getUserid() {
		return userid;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUserPhoto() {
		// Returns empty instead of null, so callers get a string without a null check; the ids,
		// names and date can still be null.
		return userPhoto == null ? "" : userPhoto;
	}

	public String getVideoImage() {
		return videoImage == null ? "" : videoImage;
	}

	public String getText() {
		return text == null ? "" : text;
	}

	public String getDate() {
		return date;
	}

	public NotificationStatus getStatus() {
		return status;
	}

	public boolean isiFollow() {
		return iFollow;
	}

	/**
	 * The only setter, so a follow or unfollow can update a row in place.
	 */
	public void setiFollow(boolean iFollow) {
		this.iFollow = iFollow;
	}
}
