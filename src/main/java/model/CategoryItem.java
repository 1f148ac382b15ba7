/*
 * Plain data holder with a getter and setter per field and no checks: strings, date and content
 * may be null, count starts at 0 and active starts at false.
 */
package model;

import java.util.Date;

public class CategoryItem {
	private String name;
	private String title;
	private String label;
	private String note;
	private String url;
	private byte[] content;
	private Date date;
	private boolean active;
	private int count;

	public Date getDate() {
		return date;
	}
	public int getCount() {
		return count;
	}
	public String getTitle() {
		return title;
	}
	public String getLabel() {
		return label;
	}
	public String getNote() {
		return note;
	}
	public String getUrl() {
		return url;
	}
	public String getName() {
		return name;
	}
	/**
	 * Returns the stored array itself, so changes the caller makes show in this item.
	 */
	public byte[] getContent() {
		return content;
	}
	public boolean isActive() {
		return active;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Keeps the caller's array reference rather than a copy.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

}
