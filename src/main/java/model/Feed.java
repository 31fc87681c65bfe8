/*
 * Holds one feed video's author, text, media links and counters as strings. It also carries flags
 * that callers change in place: the like state and count, a row status from FeedAdapter.Action,
 * and an autoplay flag. The constructor sets everything except autoplay.
 */
package model;

import adapter.FeedAdapter;

/**
 * One video of a feed. Travels as Gson ("feedObject").
 */
public class Feed {

	private String id;
	private String username;
	private String fullname;
	private String picture;
	private String comment;
	private String videolink;
	private String videoimage;
	private String created;
	/**
	 * Counts are strings, so changing the like count means parsing it and writing the new text
	 * back through setTotallikes.
	 */
	private String totallikes;
	private String totalcomments;
	private boolean iLike;
	private boolean isLocal;
	/**
	 * Typing this field as FeedAdapter's enum makes the model depend on that adapter class; Gson
	 * writes the status by its constant name.
	 */
	private FeedAdapter.Action status;
	/**
	 * Not set by the constructor, so it is false for a new Feed and stays false until
	 * setAutoplay(true) is called.
	 */
	private boolean autoplay;

	public Feed(String id, String username, String fullname, String picture, String comment,
			String videolink, String videoimage, String created, String totallikes,
			String totalcomments, boolean iLike, boolean isLocal, FeedAdapter.Action status) {
		this.id = id;
		this.username = username;
		this.fullname = fullname;
		this.picture = picture;
		this.comment = comment;
		this.videolink = videolink;
		this.videoimage = videoimage;
		this.created = created;
		this.totallikes = totallikes;
		this.totalcomments = totalcomments;
		this.iLike = iLike;
		this.isLocal = isLocal;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFullname() {
		return fullname;
	}

	public String getPicture() {
		return picture;
	}

	public String getComment() {
		return comment;
	}

	public String getVideolink() {
		return videolink;
	}

	public String getVideoimage() {
		return videoimage;
	}

	public String getCreated() {
		return created;
	}

	public String getTotallikes() {
		return totallikes;
	}

	public void setTotallikes(String totallikes) {
		this.totallikes = totallikes;
	}

	public String getTotalcomments() {
		return totalcomments;
	}

	public boolean isiLike() {
		return iLike;
	}

	public void setiLike(boolean iLike) {
		this.iLike = iLike;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public FeedAdapter.Action getStatus() {
		return status;
	}

	public void setStatus(FeedAdapter.Action status) {
		this.status = status;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}
}
