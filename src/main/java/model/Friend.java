package model;

/**
 * A followed user offered as a mention suggestion; nickname is "@username".
 */
public class Friend {

	private String id;
	private String fullName;
	private String nickname;
	private String photo;

	public Friend(String id, String fullName, String nickname, String photo) {
		this.id = id;
		this.fullName = fullName;
		this.nickname = nickname;
		this.photo = photo;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhoto() {
		return photo == null ? "" : photo;
	}

	// The autocomplete inserts this text when a suggestion is picked.
	@Override
	public String toString() {
		return nickname;
	}
}
