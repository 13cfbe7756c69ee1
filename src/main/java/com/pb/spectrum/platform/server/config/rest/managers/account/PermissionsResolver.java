/*
 * Answers whether permission expressions such as READ,!DELETE hold for an object or an object
 * type, using the injected AclConfigurationManager. The constructor fills a map from six
 * permission names to SpectrumPermission constants. hasPermission parses an expression against
 * that map into two masks, and getPermissions runs hasPermission once per name to list the names
 * that pass.
 */
package com.pb.spectrum.platform.server.config.rest.managers.account;

import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.acls.model.Permission;

public class PermissionsResolver {
    public static final String DELIMITER = ",";
    public static final String NOT_MARKER = "!";

    public static final String ANY = "*";

    private static final Log log = LogFactory.getLog(PermissionsResolver.class);

    private AclConfigurationManager aclConfigurationManager;

    /**
     * Keys are the exact, case-sensitive names accepted in expressions.
     */
    private Map<String, Permission> permissionMap = new HashMap<String, Permission>();

    public PermissionsResolver() {
        permissionMap.put("CREATE", SpectrumPermission.CREATE);
        permissionMap.put("WRITE", SpectrumPermission.WRITE);
        permissionMap.put("DELETE", SpectrumPermission.DELETE);
        permissionMap.put("READ", SpectrumPermission.READ);
        permissionMap.put("EXECUTE", SpectrumPermission.EXECUTE);
        permissionMap.put("ADMINISTRATION", SpectrumPermission.ADMINISTRATION);
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    
    /**
     * Splits the expression on commas; a name prefixed with ! goes into the negated list and the
     * others into the required list, and each list is folded into a mask. The result is true if
     * the manager grants the required mask, or if the negated mask is nonzero and the manager does
     * not grant it: READ,!DELETE passes when READ is granted or when DELETE is not. A null
     * expression is false.
     */
    public boolean hasPermission(String id, String type, String permissions ) {
        if ( permissions != null ) {
            StringTokenizer tokenizer = new StringTokenizer( permissions, DELIMITER );
            
            Collection<Permission> hasPerms  = new ArrayList<Permission>();
            Collection<Permission> notPerms = new ArrayList<Permission>();
            
            while ( tokenizer.hasMoreTokens() ) {
                String p = tokenizer.nextToken();
                if ( p.startsWith( NOT_MARKER ) ) {
                    notPerms.add( permissionMap.get( p.substring(1, p.length()) ) );
                } else {
                    hasPerms.add( permissionMap.get(p) );
                }
            }
            
            int hasPermMask = SpectrumPermission.createMask( hasPerms );
            int notPermMask = SpectrumPermission.createMask( notPerms );
            
            // A null id or * checks the type's default or override permissions instead of those of
            // a specific object.
            if ( id != null && !id.equals( ANY ) ) {
                return aclConfigurationManager.hasPermission( id, type, hasPermMask ) ||
                    
                    (
                        ( notPermMask > 0 ) &&
                        !aclConfigurationManager.hasPermission( id, type, notPermMask ) 
                    );
            } else {
                return aclConfigurationManager.hasDefaultOrOverridePermission( type, hasPermMask ) ||
                
                    (
                        ( notPermMask > 0 ) &&
                        !aclConfigurationManager.hasDefaultOrOverridePermission( type, notPermMask )
                    );
            }
        }
        return false;
    }
    
    public Set<String> getPermissions( String id, String type ) {
        Set<String> permissions = new HashSet<String>();

        // Each name is tested alone, so the set holds every single permission that passes for this
        // id and type.
        for ( String permissionStr :  permissionMap.keySet() ) {
            if ( hasPermission( id, type, permissionStr ) ) {
                permissions.add( permissionStr );
            }
        }
        
        return permissions;
    }
    

}
