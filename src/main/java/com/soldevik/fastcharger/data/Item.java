/*
 * Holds three strings for one history row with no checks or formatting of its own, so whoever
 * fills it must pass the date, charge change and time already in display form.
 */
package com.soldevik.fastcharger.data;

/**
 * One row of the charge history list.
 */
public class Item {

	private String date;
	private String chargeDiff;
	private String chargeTime;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getChargeDiff() {
		return chargeDiff;
	}

	public void setChargeDiff(String chargeDiff) {
		this.chargeDiff = chargeDiff;
	}

	public String getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(String chargeTime) {
		this.chargeTime = chargeTime;
	}
}
