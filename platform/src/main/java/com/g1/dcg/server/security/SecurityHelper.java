package com.g1.dcg.server.security;

public final class SecurityHelper {
}
