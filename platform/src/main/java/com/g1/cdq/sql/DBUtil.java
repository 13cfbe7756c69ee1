package com.g1.cdq.sql;

public final class DBUtil {
}
