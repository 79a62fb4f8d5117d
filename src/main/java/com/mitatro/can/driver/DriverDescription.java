/*
 * Holds the manufacturer, serial number, description and numeric id of a driver, all set once by
 * the constructor and read through getters; toString lists every field by reflection.
 */
package com.mitatro.can.driver;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Information about a used driver.
 *
 */
public class DriverDescription {

	String					manufacturer;
	String					description;
	String					serialNumber;
	long					id;


	/**
	 * The serial number comes before the description here, unlike the field order, so callers must
	 * keep this argument order.
	 */
	public DriverDescription(final String manufacturer, final String serialnumber, final String description, final long id) {
		this.manufacturer = manufacturer;
		this.serialNumber = serialnumber;
		this.description = description;
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public String getManufacturer() {
		return this.manufacturer;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	@Override public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
