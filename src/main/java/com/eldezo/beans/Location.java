/*
 * Describes one parking location with its id, name, address parts and a selected flag. Field names
 * double as JSON keys, and error has only a getter, so nothing but deserialisation sets it.
 */
package com.eldezo.beans;

/**
 * A seller's parking location. Gson fills it from the API's JSON by field name.
 */
public class Location {

	private int id;
	private String name;
	private String address;
	private String city;
	private String state;
	/**
	 * An int, not a boolean, so it keeps whatever number the JSON sends.
	 */
	private int selected;
	private String error;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public String getError() {
		return error;
	}
}
