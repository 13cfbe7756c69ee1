/*
 * Holds license state for one module, feature and mode combination, bound to XML through JAXB
 * annotations and to JSON, where unknown properties are ignored on input. Expiry fields and
 * transaction limits and counts sit beside two notification settings.
 * NotificationConfigurationService fills those notification settings from stored configuration and
 * persists any changes back. defaultComparator orders instances by module, then feature, then
 * mode.
 */
package com.pb.spectrum.platform.server.config.rest.common.moduleinfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.g1.dcg.component.Expirable;

import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleInfo {
	
	private String moduleName;
	private String featureName;
	private String modeName;
	private Expirable.STATUS status;
	private Date expirationDate;
	private long expirationLimit;
	private long daysToExpire;
	private long transactionLimit;
	private long transactionRemaining;
	/**
	 * Default true, so an instance that was never set asks for notifications.
	 */
	private boolean sendNotification = true; //default notification is true
	/**
	 * -1 means no period was chosen; when saving, NotificationConfigurationService replaces any
	 * negative value with the manager's daysToExpire.
	 */
	private int warningPeriod = -1;
	
	/**
	 * A level is compared only when both names are non-null, otherwise it counts as equal and the
	 * next level decides. For example, (A, null, x) against (A, F, y) gives 0 on module, skips
	 * feature, and returns a negative value from x compared with y. The comparison is
	 * case-sensitive, as in String.compareTo.
	 */
	public static Comparator<ModuleInfo> defaultComparator = new Comparator<ModuleInfo>(){

		@Override
		public int compare(ModuleInfo o1, ModuleInfo o2) {
			int ret = 0;
			if(o1.moduleName != null && o2.moduleName != null){
				ret = o1.moduleName.compareTo(o2.moduleName);
			}
			if(ret == 0 && o1.featureName != null && o2.featureName != null){
				ret = o1.featureName.compareTo(o2.featureName);
			}
			if(ret == 0 && o1.modeName != null && o2.modeName != null){
				ret = o1.modeName.compareTo(o2.modeName);
			}
			return ret;
		}
	};
	
	
	public String getModuleName() {
		return moduleName;
	}
	/**
	 * Unlike the other properties, this XmlElement annotation sits on the setter rather than the
	 * getter.
	 */
	@XmlElement(name="moduleName")
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	
	@XmlElement(name="featureName")
	public String getFeatureName() {
		return featureName;
	}
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	
	@XmlElement(name="modeName")
	public String getModeName() {
		return modeName;
	}
	public void setModeName(String modeName) {
		this.modeName = modeName;
	}
	
	@XmlElement(name="status")
	public Expirable.STATUS getStatus() {
		return status;
	}
	public void setStatus(Expirable.STATUS status) {
		this.status = status;
	}
	
	/**
	 * The XML element name is expiryDate, not the Java property name.
	 */
	@XmlElement(name="expiryDate")
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	@XmlElement(name="daysToExpire")
	public long getDaysToExpire() {
		return daysToExpire;
	}
	public void setDaysToExpire(long daysToExpire) {
		this.daysToExpire = daysToExpire;
	}
	
	@XmlElement(name="expirationLimit")
	public long getExpirationLimit() {
		return expirationLimit;
	}
	public void setExpirationLimit(long expirationLimit) {
		this.expirationLimit = expirationLimit;
	}
	
	@XmlElement(name="transactionLimit")
	public long getTransactionLimit() {
		return transactionLimit;
	}
	public void setTransactionLimit(long transactionLimit) {
		this.transactionLimit = transactionLimit;
	}
	
	@XmlElement(name="transactionRemaining")
	public long getTransactionRemaining() {
		return transactionRemaining;
	}
	public void setTransactionRemaining(long transactionRemaining) {
		this.transactionRemaining = transactionRemaining;
	}
	
	@XmlElement(name="sendNotification")
	public boolean getSendNotification() {
		return sendNotification;
	}
	public void setSendNotification(boolean sendNotification) {
		this.sendNotification = sendNotification;
	}
	
	public int getWarningPeriod(){
		return this.warningPeriod;
	}
	
	public void setWarningPeriod(int warningPeriod){
		this.warningPeriod = warningPeriod;
	}
}
