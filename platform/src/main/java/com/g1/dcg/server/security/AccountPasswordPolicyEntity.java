/*
 * Serializable holder around one PasswordPolicy, created empty by default, so the policy is read
 * or replaced as a whole. The setter stores whatever it is given, null included.
 */
package com.g1.dcg.server.security;

import java.io.Serializable;

/** The password rules accounts must meet. */
public class AccountPasswordPolicyEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private PasswordPolicy passwordPolicy = new PasswordPolicy();

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public static class PasswordPolicy implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Stays 0 until set, and no check on the value is made here.
         */
        private int minLength;

        /** The fewest characters a password may have. */
        public int getMinLength() {
            return minLength;
        }

        public void setMinLength(int minLength) {
            this.minLength = minLength;
        }
    }
}
