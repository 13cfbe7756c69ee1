package com.g1.dcg.server.security;

public class UserAccount {
}
