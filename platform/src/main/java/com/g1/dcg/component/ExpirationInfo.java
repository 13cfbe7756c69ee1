package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * When a named component expires, how many days before that a warning is due, and the
 * expiration of its parts. A node without a date takes the worst status of its parts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpirationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private Date date;
	private int warningPeriod;
	private boolean expirationFatal;
	private List<ExpirationInfo> expirationInfo = new ArrayList<ExpirationInfo>();

	public ExpirationInfo() {
	}

	public ExpirationInfo(String name) {
		this.name = name;
	}

	public ExpirationInfo(String name, Date date, int warningPeriod) {
		this.name = name;
		this.date = date;
		this.warningPeriod = warningPeriod;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getWarningPeriod() {
		return warningPeriod;
	}

	public void setWarningPeriod(int warningPeriod) {
		this.warningPeriod = warningPeriod;
	}

	/** True when this expiry stops the component from working once the date has passed. */
	public boolean isFatallyExpired() {
		return expirationFatal;
	}

	public void setExpirationFatal(boolean expirationFatal) {
		this.expirationFatal = expirationFatal;
	}

	public List<ExpirationInfo> getExpirationInfo() {
		return expirationInfo;
	}

	public void setExpirationInfo(List<ExpirationInfo> expirationInfo) {
		this.expirationInfo = expirationInfo != null ? expirationInfo : new ArrayList<ExpirationInfo>();
	}

	public void add(ExpirationInfo info) {
		expirationInfo.add(info);
	}

	/** Whole days from now until the date (negative once past); Long.MAX_VALUE without a date. */
	public long getDaysToExpire() {
		if (date == null) {
			return Long.MAX_VALUE;
		}
		return TimeUnit.MILLISECONDS.toDays(date.getTime() - System.currentTimeMillis());
	}

	public Expirable.STATUS getStatus() {
		if (date != null) {
			long days = getDaysToExpire();
			if (days <= 0) {
				return Expirable.STATUS.EXPIRED;
			}
			return days <= warningPeriod ? Expirable.STATUS.WARNING : Expirable.STATUS.OKAY;
		}
		Expirable.STATUS worst = Expirable.STATUS.OKAY;
		for (ExpirationInfo child : expirationInfo) {
			Expirable.STATUS status = child.getStatus();
			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}
		return worst;
	}
}
