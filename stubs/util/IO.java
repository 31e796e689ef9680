// Stand-in for the outside clustering library's util.IO: a small working replacement
// written from this project's calls, not the library itself.
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class IO {

    /** Reads the stream's lines, then closes it. */
    public static ArrayList<String> getListOfStringsFromStream(InputStream is) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
