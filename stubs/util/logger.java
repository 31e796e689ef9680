// Stand-in for the outside clustering library's util.logger: a small working replacement
// written from this project's calls, not the library itself.
package util;

public class logger {

    private static int outputMode = 0;

    public static void print(String s) {
        System.out.println(s);
    }

    public static void showException(Exception e) {
        e.printStackTrace();
    }

    /** Only records the mode; every message still goes to the standard streams. */
    public static void setOutputMode(int mode) {
        outputMode = mode;
    }
}
