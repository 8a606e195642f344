// Stand-in for Brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    /** The characters up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        // Stops only at whitespace; Brigadier also stops at any character other than ASCII
        // letters, digits, _, -, . and +.
        while (canRead() && !Character.isWhitespace(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        // Any first character counts as the quote and any character may be escaped, where
        // Brigadier demands a quote and allows escaping only that quote or a backslash.
        char quote = read();
        StringBuilder b = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\' && canRead()) {
                b.append(read());
            } else if (c == quote) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw CommandSyntaxException.at(this, "Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && (peek() == '"' || peek() == '\'') ? readQuotedString() : readUnquotedString();
    }

    public int readInt() throws CommandSyntaxException {
        String s = readNumber("integer");
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.at(this, "Invalid integer '" + s + "'");
        }
    }

    public long readLong() throws CommandSyntaxException {
        String s = readNumber("long");
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.at(this, "Invalid long '" + s + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String s = readNumber("double");
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.at(this, "Invalid double '" + s + "'");
        }
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        // Also takes + and e, so "1e5" reads as one number; Brigadier's number reader takes only
        // digits, . and -.
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == '+' || peek() == 'e'
                || peek() == 'E')) {
            skip();
        }
        if (start == cursor) {
            throw CommandSyntaxException.at(this, "Expected " + kind);
        }
        return string.substring(start, cursor);
    }
}
