package com.g1.cdq.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DBUtil {
    private static final Pattern TABLE_REFERENCE =
            Pattern.compile("\\b(?:FROM|JOIN)\\s+([A-Za-z_][\\w$]*(?:\\.[A-Za-z_][\\w$]*)?)", Pattern.CASE_INSENSITIVE);

    private DBUtil() {
    }

    /** The table names a SQL query reads (those after FROM and JOIN), in order of appearance. */
    public static String[] getTableNames(String sql) {
        Set<String> names = new LinkedHashSet<String>();
        if (sql != null) {
            Matcher m = TABLE_REFERENCE.matcher(sql);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /** Whether the table exists, matching the name as given, upper case or lower case. */
    public static boolean tableExists(String tableName, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        for (String name : new String[] {tableName, tableName.toUpperCase(Locale.ROOT), tableName.toLowerCase(Locale.ROOT)}) {
            ResultSet rs = metaData.getTables(null, null, name, new String[] {"TABLE"});
            try {
                if (rs.next()) {
                    return true;
                }
            } finally {
                rs.close();
            }
        }
        return false;
    }
}
