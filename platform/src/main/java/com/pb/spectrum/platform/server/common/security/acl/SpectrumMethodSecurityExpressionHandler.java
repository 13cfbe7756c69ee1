/*
 * Supplies the root object that Spring method security evaluates expressions against, using a root
 * that adds hasDefaultPermission. createSecurityExpressionRoot copies the handler's permission
 * evaluator, trust resolver, role hierarchy and role prefix into each new root. As a result,
 * built-in expressions such as hasRole and hasPermission behave as they would under the default
 * handler. Spring sets the filter and return objects on the root when it filters arguments or
 * checks results.
 */
package com.pb.spectrum.platform.server.common.security.acl;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * The @PreAuthorize expressions of the server: Spring's, with hasPermission checked by the
 * permission evaluator (the ACL configuration), plus hasDefaultPermission(type, permission),
 * the permission the user holds on the type by default.
 */
public class SpectrumMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
            MethodInvocation invocation) {
        Root root = new Root(authentication);
        // Keeps the invoked bean available to expressions through getThis.
        root.setThis(invocation.getThis());
        // Without this line, hasPermission and hasDefaultPermission would not consult the
        // handler's configured evaluator.
        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(getTrustResolver());
        root.setRoleHierarchy(getRoleHierarchy());
        // Keeps hasRole checks matching the prefix configured on the handler.
        root.setDefaultRolePrefix(getDefaultRolePrefix());
        return root;
    }

    /**
     * Public and static so that expressions can call its public methods by name.
     */
    public static class Root extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

        private Object filterObject;
        private Object returnObject;
        private Object target;

        public Root(Authentication authentication) {
            super(authentication);
        }

        /** A null identifier asks the evaluator for the type's default permission. */
        public boolean hasDefaultPermission(String type, Object permission) {
            // Uses the identifier-and-type overload with a null identifier, so the evaluator
            // receives hasPermission(authentication, null, type, permission).
            return hasPermission(null, type, permission);
        }

        public void setFilterObject(Object filterObject) {
            this.filterObject = filterObject;
        }

        public Object getFilterObject() {
            return filterObject;
        }

        public void setReturnObject(Object returnObject) {
            this.returnObject = returnObject;
        }

        public Object getReturnObject() {
            return returnObject;
        }

        /**
         * Package-private so that only the handler sets the target.
         */
        void setThis(Object target) {
            this.target = target;
        }

        public Object getThis() {
            return target;
        }
    }
}
