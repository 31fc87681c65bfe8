/*
 * Holds the signed-in user's profile as nine strings, all fixed at construction and read through
 * getters. Counts such as posts and followers are strings and must be parsed before any
 * arithmetic.
 */
package model;

/**
 * The signed-in user, as stored at login and read back by utils.Utils.getUserInfo.
 */
public class User {

	private String id;
	private String username;
	private String fullname;
	private String email;
	/**
	 * Kept as given; no date format is checked.
	 */
	private String birthday;
	private String photo;
	private String posts;
	private String nbfollowers;
	private String nbfollowings;

	public User(String id, String username, String fullname, String email, String birthday, String photo,
			String posts, String nbfollowers, String nbfollowings) {
		this.id = id;
		this.username = username;
		this.fullname = fullname;
		this.email = email;
		this.birthday = birthday;
		this.photo = photo;
		this.posts = posts;
		this.nbfollowers = nbfollowers;
		this.nbfollowings = nbfollowings;
	}

	public String getId() {
		return id;
	}

	/**
	 * UserTag calls equals on this value, so a null username here throws a NullPointerException
	 * when a mention is tapped.
	 */
	public String getUsername() {
		return username;
	}

	public String getFullname() {
		return fullname;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getPhoto() {
		return photo;
	}

	public String getPosts() {
		return posts;
	}

	public String getNbfollowers() {
		return nbfollowers;
	}

	public String getNbfollowings() {
		return nbfollowings;
	}
}
