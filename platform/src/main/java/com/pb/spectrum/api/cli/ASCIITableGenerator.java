/*
 * Renders a JSON array of objects as a text table: each header names a column title and the JSON
 * key whose value fills that column.
 */
package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ASCIITableGenerator {
    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * titles and keys are parallel lists: index c of each describes column c, and addHeader keeps
     * them the same length.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();

    public void addHeader(String title, String key) {
        titles.add(title);
        keys.add(key);
    }

    public String generateTable(JSONArray rows) {
        List<String[]> cells = new ArrayList<>();
        // Each width starts at its title's length and then grows to the widest cell in that
        // column.
        int[] widths = new int[titles.size()];
        for (int c = 0; c < widths.length; c++) {
            widths[c] = titles.get(c).length();
        }
        for (int r = 0; r < rows.length(); r++) {
            // getJSONObject throws a JSONException when an element is not a JSON object.
            JSONObject row = rows.getJSONObject(r);
            String[] line = new String[keys.size()];
            for (int c = 0; c < line.length; c++) {
                Object value = row.opt(keys.get(c));
                // A missing key, where opt gives null, and a JSON null both print as an empty
                // cell.
                line[c] = value == null || JSONObject.NULL.equals(value) ? "" : value.toString();
                widths[c] = Math.max(widths[c], line[c].length());
            }
            cells.add(line);
        }
        StringBuilder sb = new StringBuilder();
        // One rule string is used above the titles, below them, and at the bottom.
        String rule = rule(widths);
        sb.append(rule);
        appendLine(sb, titles.toArray(new String[0]), widths);
        sb.append(rule);
        for (String[] line : cells) {
            appendLine(sb, line, widths);
        }
        return sb.append(rule).toString();
    }

    private static String rule(int[] widths) {
        StringBuilder sb = new StringBuilder("+");
        for (int w : widths) {
            // Two extra dashes cover the space on each side of a cell; a width of 3 gives
            // "+-----+".
            for (int i = 0; i < w + 2; i++) {
                sb.append('-');
            }
            sb.append('+');
        }
        return sb.append(NEW_LINE).toString();
    }

    private static void appendLine(StringBuilder sb, String[] line, int[] widths) {
        sb.append('|');
        for (int c = 0; c < line.length; c++) {
            sb.append(' ').append(line[c]);
            // The padding fills each cell to width plus 2 characters. For example, "ab" at width 3
            // prints as "| ab  |".
            for (int i = line[c].length(); i < widths[c] + 1; i++) {
                sb.append(' ');
            }
            sb.append('|');
        }
        sb.append(NEW_LINE);
    }
}
