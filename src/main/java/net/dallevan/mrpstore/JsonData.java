/*
 * Plain data bean for one store entry, with private fields, a public getter and setter for each
 * field, and no other logic, so any bean-style mapper can fill and read it by property name.
 */
package net.dallevan.mrpstore;

public class JsonData {

	private String version;
	/**
	 * size and len, like resSize and resLen, are independent fields, one text and one long, set
	 * separately; nothing here keeps each pair consistent.
	 */
	private String size;
	private String detail;
	private String name;
	/**
	 * A primitive int, so an id that is never set reads as 0 rather than null.
	 */
	private int id;
	private String down;
	private String icon;
	private String label;
	private String scr;
	private String vendor;
	/**
	 * Like resLen, this is a primitive long and defaults to 0 until set.
	 */
	private long len;
	private String res;
	private String resInfo;
	private String resSize;
	private long resLen;

	public String getDetail() {
		return detail;
	}

	public String getDown() {
		return down;
	}

	public String getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public long getLen() {
		return len;
	}

	public String getName() {
		return name;
	}

	public String getRes() {
		return res;
	}

	public String getResInfo() {
		return resInfo;
	}

	public long getResLen() {
		return resLen;
	}

	public String getResSize() {
		return resSize;
	}

	public String getScr() {
		return scr;
	}

	public String getSize() {
		return size;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}


	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setDown(String down) {
		this.down = down;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLen(long len) {
		this.len = len;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public void setResInfo(String resInfo) {
		this.resInfo = resInfo;
	}

	public void setResLen(long resLen) {
		this.resLen = resLen;
	}

	public void setResSize(String resSize) {
		this.resSize = resSize;
	}

	public void setScr(String scr) {
		this.scr = scr;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersion(String version) {
		this.version = version;
	}


}
