package model;

/**
 * A sound category. Travels as Gson ("categoryObject").
 */
public class Category {

	private String catid;
	private String name;

	public Category(String catid, String name) {
		this.catid = catid;
		this.name = name;
	}

	public String getCatid() {
		return catid;
	}

	public String getName() {
		return name;
	}
}
