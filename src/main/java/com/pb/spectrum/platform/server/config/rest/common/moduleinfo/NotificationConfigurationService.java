/*
 * Links per-feature expiration notification settings to ModuleInfo objects in both directions,
 * using ExpirationConfigurationManager, which must be injected through the setter before any call.
 * Reading fills sendNotification and warningPeriod from a stored configuration keyed by
 * ProductResourceIdentifier(mode, module, feature), or from the manager-wide defaults when no
 * entry exists. Writing compares incoming items with the stored entries and saves only those that
 * are new or changed, inside a transaction. Items missing any of the three names are skipped in
 * both directions.
 */
package com.pb.spectrum.platform.server.config.rest.common.moduleinfo;

import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.expiration.ExpirationConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public class NotificationConfigurationService {
	
	private ExpirationConfigurationManager expirationConfigurationManager;
	
	public void setExpirationConfigurationManager(ExpirationConfigurationManager expirationConfigurationManager){
		this.expirationConfigurationManager = expirationConfigurationManager;
	}
	
	/**
	 * Mutates the given objects in place. One listing call is made up front instead of one lookup
	 * per item, and invalid items keep their current values.
	 */
	public void setNotificationsForModuleInfos(List<ModuleInfo> moduleInfos) throws ExpirationConfigurationException{
        Map<ProductResourceIdentifier, ExpirationConfiguration> expConfigMap = getAllExpirationConfiguration();
        
        for (ModuleInfo moduleInfo : moduleInfos) {
            if (!isValid(moduleInfo))
                continue;
            
            // The argument order (mode, module, feature) matches the other two places where an id
            // is built here, so lookups and saved ids agree.
            ProductResourceIdentifier id = new ProductResourceIdentifier(
                    moduleInfo.getModeName(),
                    moduleInfo.getModuleName(),
                    moduleInfo.getFeatureName());
            
            ExpirationConfiguration expConfig = expConfigMap.get(id);
            //Get from ExpirationConfiguration if there is corresponding configuration
            if(expConfig !=null){
                moduleInfo.setSendNotification(expConfig.getSendNotification());
                moduleInfo.setWarningPeriod(expConfig.getWarningPeriod());
            }else{
                //Get from configuration set by ExpirationConfigurationManager enabled and daysToExpire
            	moduleInfo.setSendNotification(expirationConfigurationManager.getEnabled());
            	moduleInfo.setWarningPeriod(expirationConfigurationManager.getDaysToExpire());
            }
        }  
		
	}

    /**
     * Indexes every stored configuration by its id. If two entries share an id, the later one
     * wins. An empty listing gives an empty map, so every item falls back to defaults.
     */
    public Map<ProductResourceIdentifier, ExpirationConfiguration> getAllExpirationConfiguration() throws ExpirationConfigurationException {
        Map<ProductResourceIdentifier, ExpirationConfiguration> expConfigMap = new HashMap<ProductResourceIdentifier, ExpirationConfiguration>();
        Collection<ExpirationConfiguration> expConfigs = expirationConfigurationManager.listExpirationConfigurations();
        for(ExpirationConfiguration expConfig:expConfigs){
            expConfigMap.put(expConfig.getId(), expConfig);
        }
        return expConfigMap;
    }
	
	/**
	 * The saves in the loop run within one Spring-managed transaction when the method is invoked
	 * through the Spring proxy.
	 */
	@Transactional
	public void setExpirationConfigurations(List<ModuleInfo> moduleInfos) throws ExpirationConfigurationException{
		
		// Null or empty input returns at once, before the listing call in getModueInfosForUpdate
		// is made.
		if (moduleInfos == null || moduleInfos.isEmpty()){
			return;
		}
		
		//fetch the objects that are new or changed. Done to avoid round trip fetch for each feature in the moduleinfos list 
		List<ModuleInfo> newModuleInfos = getModueInfosForUpdate(moduleInfos);
		//get a list of ModuleInfos to be added and updated
		
		for (ModuleInfo moduleInfo : newModuleInfos) {
			if (!isValid(moduleInfo)) {
				continue;
			}
			ExpirationConfiguration expirationConfiguration = new ExpirationConfiguration();
			ProductResourceIdentifier id = new ProductResourceIdentifier(moduleInfo.getModeName(), moduleInfo.getModuleName(), moduleInfo.getFeatureName());
			expirationConfiguration.setId(id);
			expirationConfiguration.setSendNotification(moduleInfo.getSendNotification());
			// A negative period is replaced by the manager default. For example, -1 with
			// daysToExpire 30 is stored as 30, while 0 is kept as 0.
			expirationConfiguration.setWarningPeriod(moduleInfo.getWarningPeriod() < 0  ? expirationConfigurationManager.getDaysToExpire() : moduleInfo.getWarningPeriod());
			// One save per new or changed item; unchanged items were already filtered out.
			expirationConfigurationManager.setExpirationConfiguration(expirationConfiguration);
		}
	}
    
    /**
     * Keeps an item when it has no stored entry, or when either sendNotification or warningPeriod
     * differs from the stored values. For example, stored (true, 30) against incoming (true, -1)
     * differs, so the item is kept and is later written with the default period.
     */
    private List<ModuleInfo> getModueInfosForUpdate(List<ModuleInfo> moduleInfos) throws ExpirationConfigurationException {
        Map<ProductResourceIdentifier, ExpirationConfiguration> expConfigMap = getAllExpirationConfiguration();
        List<ModuleInfo> newModuleInfos = new ArrayList<ModuleInfo>();

        for (ModuleInfo moduleInfo : moduleInfos) {
            if (!isValid(moduleInfo))
                continue;

            ProductResourceIdentifier id = new ProductResourceIdentifier(
                    moduleInfo.getModeName(),
                    moduleInfo.getModuleName(),
                    moduleInfo.getFeatureName());
            ExpirationConfiguration expConfig = expConfigMap.get(id);

            if (expConfig != null) {
                if (expConfig.getSendNotification() == moduleInfo.getSendNotification()
                        && expConfig.getWarningPeriod() == moduleInfo.getWarningPeriod()) {
                    //Filter all the objects that dont have any change i.e the users has not changed any thing
                    continue;
                } else {
                    newModuleInfos.add(moduleInfo);
                }
            } else {
                newModuleInfos.add(moduleInfo);
            }
        }
        return newModuleInfos;
    }
    
	/**
	 * StringUtils.isEmpty rejects null and "" only, so a name of whitespace alone still counts as
	 * present.
	 */
	private boolean isValid(ModuleInfo moduleInfo){
		return !StringUtils.isEmpty(moduleInfo.getModeName()) &&					
				!StringUtils.isEmpty(moduleInfo.getModuleName()) &&
				!StringUtils.isEmpty(moduleInfo.getFeatureName());
	}
}
