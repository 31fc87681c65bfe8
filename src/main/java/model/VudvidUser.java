/*
 * Holds another user's ids, names, photo, counts as strings, and whether the viewer follows them.
 * Only the follower count and the follow flag change after construction. The getter names
 * isFollowing and setFollowing differ from the field iFollow, but Gson uses field names, so the
 * JSON key is "iFollow".
 */
package model;

/**
 * Another user as shown in lists and on a profile. Travels as Gson ("vUserObject",
 * "datafriends"), so the field names are part of the contract.
 */
public class VudvidUser {

	/**
	 * tid and id are separate strings; UserTag builds a user with both null.
	 */
	private String tid;
	private String id;
	private String fullName;
	private String username;
	private String photo;
	private String posts;
	private String followings;
	private String followers;
	private boolean iFollow;

	public VudvidUser(String tid, String id, String fullName, String username, String photo,
			String posts, String followings, String followers, boolean iFollow) {
		this.tid = tid;
		this.id = id;
		this.fullName = fullName;
		this.username = username;
		this.photo = photo;
		this.posts = posts;
		this.followings = followings;
		this.followers = followers;
		this.iFollow = iFollow;
	}

	public String getTid() {
		return tid;
	}

	public String getId() {
		return id;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Null reads as empty, so callers need no null check for the photo.
	 */
	public String getPhoto() {
		return photo == null ? "" : photo;
	}

	public String getPosts() {
		return posts;
	}

	public String getFollowings() {
		return followings;
	}

	public String getFollowers() {
		return followers;
	}

	/**
	 * The count is a string, and setFollowing does not change it, so a caller must compute the new
	 * text itself.
	 */
	public void setFollowers(String followers) {
		this.followers = followers;
	}

	public boolean isFollowing() {
		return iFollow;
	}

	public void setFollowing(boolean iFollow) {
		this.iFollow = iFollow;
	}
}
