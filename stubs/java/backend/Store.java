/*
 * Stand-in for the app's backend data (not the real server): BackendServer's in-memory store,
 * first filled from a JSON data file whose folder also holds the media files it names.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Store {

	// Every row has an id from one counter, so a higher id is always a newer row.
	static class Row { int id; String created; }
	static class User extends Row { String username, password, email, fullName, facebookId, pushid, photo = "", birthday = "", language = "1"; }
	static class Follow extends Row { int from, to; }
	static class Video extends Row { int userId; String caption, video, image; }
	static class Like extends Row { int userId, videoId; }
	static class Comment extends Row { int userId, videoId; String text; }
	static class Notification extends Row { int to, from, videoId; String type, text; boolean read; }
	static class Sound extends Row { int userId; String categoryId, title, file; }
	// Reports, video views and sound uses.
	static class Entry extends Row { int userId; String kind, target, reason; }

	final List<User> users = new ArrayList<User>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<Video> videos = new ArrayList<Video>();
	final List<Like> likes = new ArrayList<Like>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Notification> notifications = new ArrayList<Notification>();
	final List<Sound> sounds = new ArrayList<Sound>();
	final List<Entry> entries = new ArrayList<Entry>();
	JsonArray languages = new JsonArray(), categories = new JsonArray();
	boolean maintenance;

	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final File mediaDir;
	private final SecureRandom random = new SecureRandom();
	private int lastId = 0;

	private Store(File mediaDir) {
		this.mediaDir = mediaDir;
	}

	static Store load(String dataFile) throws IOException {
		File f = new File(dataFile).getAbsoluteFile();
		Store s = new Store(f.getParentFile());
		JsonObject d;
		Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
		try {
			d = JsonParser.parseReader(r).getAsJsonObject();
		} finally {
			r.close();
		}
		s.maintenance = d.has("maintenance") && d.get("maintenance").getAsBoolean();
		s.languages = array(d, "languages");
		s.categories = array(d, "soundscategories");
		for (JsonElement e : array(d, "users")) {
			JsonObject o = e.getAsJsonObject();
			User u = s.addUser(str(o, "username"), str(o, "password"), str(o, "email"), str(o, "fullName"), str(o, "facebook_id"), null);
			if (o.has("photo")) u.photo = str(o, "photo");
			if (o.has("birthday")) u.birthday = str(o, "birthday");
			if (o.has("language")) u.language = str(o, "language");
		}
		for (JsonElement e : array(d, "users")) {
			JsonObject o = e.getAsJsonObject();
			for (JsonElement n : array(o, "follows"))
				s.toggleFollow(s.userByName(str(o, "username")), s.userByName(n.getAsString()));
		}
		for (JsonElement e : array(d, "videos")) {
			JsonObject o = e.getAsJsonObject();
			Video v = s.addVideo(s.userByName(str(o, "username")), str(o, "caption"), str(o, "video"), str(o, "image"));
			if (o.has("created")) v.created = str(o, "created");
			for (JsonElement n : array(o, "likes"))
				s.toggleLike(s.userByName(n.getAsString()), v);
			for (JsonElement c : array(o, "comments")) {
				JsonObject co = c.getAsJsonObject();
				s.addComment(s.userByName(str(co, "username")), v, str(co, "text")).created = co.has("created") ? str(co, "created") : v.created;
			}
		}
		for (JsonElement e : array(d, "sounds")) {
			JsonObject o = e.getAsJsonObject();
			Sound so = s.newRow(new Sound());
			so.categoryId = str(o, "category_id");
			so.title = str(o, "title");
			so.file = str(o, "file");
			so.userId = s.userByName(str(o, "username")).id;
			s.sounds.add(so);
		}
		return s;
	}

	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private <T extends Row> T newRow(T row) {
		row.id = ++lastId;
		row.created = now();
		return row;
	}

	// Rows of a list, newest first.
	static <T extends Row> List<T> newestFirst(List<T> rows) {
		List<T> out = new ArrayList<T>();
		for (int i = rows.size() - 1; i >= 0; i--)
			out.add(rows.get(i));
		return out;
	}

	static <T extends Row> T byId(List<T> rows, String id) {
		for (T r : rows)
			if (String.valueOf(r.id).equals(id))
				return r;
		return null;
	}

	// Sessions

	String openSession(User u) {
		String token = new BigInteger(128, random).toString(16);
		sessions.put(token, u.id);
		return token;
	}

	void closeSession(String token) {
		sessions.remove(token);
	}

	User sessionUser(String token) {
		Integer id = token == null ? null : sessions.get(token);
		return id == null ? null : byId(users, String.valueOf(id));
	}

	// Users and follows

	User addUser(String username, String password, String email, String fullName, String facebookId, String pushid) {
		User u = newRow(new User());
		u.username = username;
		u.password = password;
		u.email = email;
		u.fullName = fullName;
		u.facebookId = facebookId == null || facebookId.isEmpty() ? null : facebookId;
		u.pushid = pushid;
		users.add(u);
		return u;
	}

	User userByName(String username) {
		for (User u : users)
			if (u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	User userByEmail(String email) {
		for (User u : users)
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	User userByFacebook(String facebookId) {
		for (User u : users)
			if (u.facebookId != null && u.facebookId.equals(facebookId))
				return u;
		return null;
	}

	Follow follow(User from, User to) {
		if (from == null || to == null)
			return null;
		for (Follow f : follows)
			if (f.from == from.id && f.to == to.id)
				return f;
		return null;
	}

	// Returns true when `from` now follows `to`.
	boolean toggleFollow(User from, User to) {
		Follow f = follow(from, to);
		if (f != null) {
			follows.remove(f);
			return false;
		}
		f = newRow(new Follow());
		f.from = from.id;
		f.to = to.id;
		follows.add(f);
		return true;
	}

	// Follow rows of people `u` follows (following=true) or of its followers, newest first.
	List<Follow> followsOf(User u, boolean following) {
		List<Follow> out = new ArrayList<Follow>();
		for (Follow f : newestFirst(follows))
			if ((following ? f.from : f.to) == u.id)
				out.add(f);
		return out;
	}

	// Videos, likes and comments

	Video addVideo(User u, String caption, String video, String image) {
		Video v = newRow(new Video());
		v.userId = u.id;
		v.caption = caption == null ? "" : caption;
		v.video = video;
		v.image = image;
		videos.add(v);
		return v;
	}

	List<Video> videosOf(User u) {
		List<Video> out = new ArrayList<Video>();
		for (Video v : newestFirst(videos))
			if (v.userId == u.id)
				out.add(v);
		return out;
	}

	void deleteVideo(Video v) {
		videos.remove(v);
		for (Iterator<Like> it = likes.iterator(); it.hasNext();)
			if (it.next().videoId == v.id)
				it.remove();
		for (Iterator<Comment> it = comments.iterator(); it.hasNext();)
			if (it.next().videoId == v.id)
				it.remove();
		for (Iterator<Notification> it = notifications.iterator(); it.hasNext();)
			if (it.next().videoId == v.id)
				it.remove();
	}

	Like like(User u, Video v) {
		for (Like l : likes)
			if (u != null && l.userId == u.id && l.videoId == v.id)
				return l;
		return null;
	}

	// Returns true when `u` now likes `v`.
	boolean toggleLike(User u, Video v) {
		Like l = like(u, v);
		if (l != null) {
			likes.remove(l);
			return false;
		}
		l = newRow(new Like());
		l.userId = u.id;
		l.videoId = v.id;
		likes.add(l);
		return true;
	}

	List<Like> likesOf(Video v) {
		List<Like> out = new ArrayList<Like>();
		for (Like l : newestFirst(likes))
			if (l.videoId == v.id)
				out.add(l);
		return out;
	}

	Comment addComment(User u, Video v, String text) {
		Comment c = newRow(new Comment());
		c.userId = u.id;
		c.videoId = v.id;
		c.text = text;
		comments.add(c);
		return c;
	}

	List<Comment> commentsOf(Video v) {
		List<Comment> out = new ArrayList<Comment>();
		for (Comment c : newestFirst(comments))
			if (c.videoId == v.id)
				out.add(c);
		return out;
	}

	// Notifications and logs

	void notify(User to, User from, String type, Video v, String text) {
		if (to == null || to.id == from.id)
			return;
		Notification n = newRow(new Notification());
		n.to = to.id;
		n.from = from.id;
		n.type = type;
		n.videoId = v == null ? 0 : v.id;
		n.text = text;
		notifications.add(n);
	}

	// Drops what a like or follow notified once it is undone.
	void unnotify(User to, User from, String type, Video v) {
		for (Iterator<Notification> it = notifications.iterator(); it.hasNext();) {
			Notification n = it.next();
			if (n.to == to.id && n.from == from.id && n.type.equals(type) && n.videoId == (v == null ? 0 : v.id))
				it.remove();
		}
	}

	List<Notification> notificationsOf(User u) {
		List<Notification> out = new ArrayList<Notification>();
		for (Notification n : newestFirst(notifications))
			if (n.to == u.id)
				out.add(n);
		return out;
	}

	int unread(User u) {
		int count = 0;
		for (Notification n : notifications)
			if (n.to == u.id && !n.read)
				count++;
		return count;
	}

	void log(User u, String kind, String target, String reason) {
		Entry e = newRow(new Entry());
		e.userId = u.id;
		e.kind = kind;
		e.target = target;
		e.reason = reason;
		entries.add(e);
	}

	// Files: uploads first, then the data file's folder.

	String saveUpload(String prefix, String fileName, byte[] bytes) {
		String ext = fileName != null && fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
		String name = prefix + "_" + (++lastId) + ext;
		uploads.put(name, bytes);
		return name;
	}

	byte[] file(String name) throws IOException {
		if (uploads.containsKey(name))
			return uploads.get(name);
		File f = new File(mediaDir, name);
		if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !f.isFile())
			return null;
		return Files.readAllBytes(f.toPath());
	}
}
