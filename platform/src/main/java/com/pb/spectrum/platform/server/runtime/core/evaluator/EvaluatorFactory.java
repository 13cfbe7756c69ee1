package com.pb.spectrum.platform.server.runtime.core.evaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses filter and condition expressions: names looked up in the context, string ('..' or "..")
 * and number literals, true/false/null, comparisons (== = != <> < <= > >=), && || ! (or and, or,
 * not), + and -, parentheses, and the string methods equals, equalsIgnoreCase, contains,
 * startsWith and endsWith, for example {@code status == 'failed' || returnCode > 0}.
 */
public final class EvaluatorFactory {

    private EvaluatorFactory() {
    }

    public static Evaluator getEvaluator(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("No expression given");
        }
        final Parser parser = new Parser(expression);
        final Node root = parser.parse();
        return new Evaluator() {
            @Override
            public Object evaluate(Map context) throws Exception {
                return root.eval(context);
            }

            @Override
            public void close() {
            }
        };
    }

    private interface Node {
        Object eval(Map context);
    }

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<String>();
        private int pos;

        Parser(String text) {
            this.text = text;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    int end = text.indexOf(c, i + 1);
                    if (end < 0) {
                        throw new IllegalArgumentException("Unclosed string in expression: " + text);
                    }
                    tokens.add(text.substring(i, end + 1));
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else if (Character.isJavaIdentifierStart(c)) {
                    int j = i;
                    while (j < text.length() && Character.isJavaIdentifierPart(text.charAt(j))) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                            || two.equals("&&") || two.equals("||") || two.equals("<>")) {
                        tokens.add(two);
                        i += 2;
                    } else if ("=<>!()+-.,".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + text);
                    }
                }
            }
        }

        Node parse() {
            Node node = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in expression: " + text);
            }
            return node;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String... options) {
            String t = peek();
            for (String o : options) {
                if (o.equals(t)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected '" + token + "' in expression: " + text);
            }
        }

        private Node or() {
            Node left = and();
            while (accept("||", "or")) {
                final Node l = left;
                final Node r = and();
                left = c -> truth(l.eval(c)) || truth(r.eval(c));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (accept("&&", "and")) {
                final Node l = left;
                final Node r = not();
                left = c -> truth(l.eval(c)) && truth(r.eval(c));
            }
            return left;
        }

        private Node not() {
            if (accept("!", "not")) {
                final Node n = not();
                return c -> !truth(n.eval(c));
            }
            return comparison();
        }

        private Node comparison() {
            final Node left = sum();
            final String op = peek();
            if (accept("==", "=", "!=", "<>", "<", "<=", ">", ">=")) {
                final Node right = sum();
                return c -> compare(op, left.eval(c), right.eval(c));
            }
            return left;
        }

        private Node sum() {
            Node left = unary();
            while (true) {
                final String op = peek();
                if (!accept("+", "-")) {
                    return left;
                }
                final Node l = left;
                final Node r = unary();
                left = c -> {
                    Object a = l.eval(c);
                    Object b = r.eval(c);
                    if ("+".equals(op) && (a instanceof String || b instanceof String)) {
                        return String.valueOf(a) + b;
                    }
                    double x = number(a);
                    double y = number(b);
                    return "+".equals(op) ? x + y : x - y;
                };
            }
        }

        private Node unary() {
            if (accept("-")) {
                final Node n = unary();
                return c -> -number(n.eval(c));
            }
            return postfix(primary());
        }

        private Node primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("Incomplete expression: " + text);
            }
            pos++;
            if (t.equals("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (t.startsWith("'") || t.startsWith("\"")) {
                final String s = t.substring(1, t.length() - 1);
                return c -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                final Object value = t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
                return c -> value;
            }
            if (t.equals("true") || t.equals("false")) {
                final Boolean b = Boolean.valueOf(t);
                return c -> b;
            }
            if (t.equals("null")) {
                return c -> null;
            }
            if (Character.isJavaIdentifierStart(t.charAt(0))) {
                final String name = t;
                return c -> c == null ? null : c.get(name);
            }
            throw new IllegalArgumentException("Unexpected '" + t + "' in expression: " + text);
        }

        private Node postfix(Node target) {
            while (accept(".")) {
                final String method = peek();
                pos++;
                expect("(");
                final List<Node> args = new ArrayList<Node>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                if (args.size() != 1) {
                    throw new IllegalArgumentException("Method " + method + " takes one argument: " + text);
                }
                final Node t = target;
                final Node arg = args.get(0);
                target = c -> call(method, t.eval(c), arg.eval(c));
            }
            return target;
        }
    }

    private static Object call(String method, Object target, Object arg) {
        String s = target == null ? null : target.toString();
        String a = arg == null ? null : arg.toString();
        if ("equals".equals(method)) {
            return s != null && s.equals(a);
        }
        if ("equalsIgnoreCase".equals(method)) {
            return s != null && s.equalsIgnoreCase(a);
        }
        if (s == null || a == null) {
            return false;
        }
        if ("contains".equals(method)) {
            return s.contains(a);
        }
        if ("startsWith".equals(method)) {
            return s.startsWith(a);
        }
        if ("endsWith".equals(method)) {
            return s.endsWith(a);
        }
        throw new IllegalArgumentException("Unknown method " + method);
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }

    private static double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble(((String) value).trim());
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                Double.parseDouble(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static Boolean compare(String op, Object a, Object b) {
        int cmp;
        boolean equal;
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            cmp = Double.compare(number(a), number(b));
            equal = cmp == 0;
        } else if (a == null || b == null) {
            equal = a == b;
            if (!op.equals("==") && !op.equals("=") && !op.equals("!=") && !op.equals("<>")) {
                return false;
            }
            cmp = 0;
        } else {
            String x = a.toString();
            String y = b.toString();
            cmp = x.compareTo(y);
            equal = x.equals(y);
        }
        switch (op) {
            case "==":
            case "=":
                return equal;
            case "!=":
            case "<>":
                return !equal;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case ">":
                return cmp > 0;
            default:
                return cmp >= 0;
        }
    }
}
