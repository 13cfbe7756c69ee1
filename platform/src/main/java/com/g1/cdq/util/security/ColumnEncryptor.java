package com.g1.cdq.util.security;

public class ColumnEncryptor {
}
