/*
 * Holds a sound's id, path, title, owner nickname, whether it is stored on the device, and a row
 * status from ListSoundAdapter.Action. Only the status changes after construction.
 */
package model;

import adapter.ListSoundAdapter;

/**
 * A sound to record over. Travels as Gson ("soundObject").
 */
public class Sound {

	private String soundId;
	/**
	 * Recording appends this to the sounds folder as is when islocal is true, and otherwise
	 * appends only the file name taken from it as a URL.
	 */
	private String path;
	private String title;
	private String nickname;
	private boolean islocal;
	private ListSoundAdapter.Action status;

	public Sound(String soundId, String path, String title, String nickname, boolean islocal,
			ListSoundAdapter.Action status) {
		this.soundId = soundId;
		this.path = path;
		this.title = title;
		this.nickname = nickname;
		this.islocal = islocal;
		this.status = status;
	}

	public String getSoundId() {
		return soundId;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getNickname() {
		return nickname;
	}

	public boolean getIslocal() {
		return islocal;
	}

	public ListSoundAdapter.Action getStatus() {
		return status;
	}

	public void setStatus(ListSoundAdapter.Action status) {
		this.status = status;
	}
}
