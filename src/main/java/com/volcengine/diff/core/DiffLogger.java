/*
 * Logging hook for the diff code with four levels; DEFAULT is a ConsoleLogger that writes to the
 * standard output and error streams.
 */
package com.volcengine.diff.core;

import com.volcengine.diff.core.utils.StringUtils;

public interface DiffLogger {
    void info(String tag, String msg);

    void debug(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    DiffLogger DEFAULT = new ConsoleLogger();

    class ConsoleLogger implements DiffLogger {
        @Override
        public void debug(String tag, String msg) {
            // Messages that StringUtils.isEmpty accepts are dropped, and each level below does the
            // same check before printing.
            if (StringUtils.isEmpty(msg)) {
                return;
            }
            System.out.println(tag + ":" + msg);
        }

        @Override
        public void info(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }
            System.out.println(tag + ":" + msg);
        }

        @Override
        public void warn(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }
            // Wraps the line in ANSI escapes for yellow underlined text and resets the style
            // afterwards, so the colour does not leak into later output.
            System.out.println("\033[33;4m" + tag + ":" + msg + "\033[0m");
        }

        @Override
        public void error(String tag, String msg) {
            if (StringUtils.isEmpty(msg)) {
                return;
            }
            // Goes to standard error instead of standard output, shown in red with an ANSI reset
            // after it.
            System.err.println("\033[31m" + tag + ":" + msg + "\033[0m");
        }
    }
}
