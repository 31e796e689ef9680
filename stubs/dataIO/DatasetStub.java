// Stand-in for the outside clustering library's dataIO.DatasetStub: a small working
// replacement written from this project's calls, not the library itself. It reads FCS 3.0/3.1
// list-mode files as the cytometry data standard lays them out.
package dataIO;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The column names and the events of one FCS file. */
public class DatasetStub {

    private final String fileName;
    private final String[] shortColumnNames;
    private final double[][] rows;

    private DatasetStub(String fileName, String[] shortColumnNames, double[][] rows) {
        this.fileName = fileName;
        this.shortColumnNames = shortColumnNames;
        this.rows = rows;
    }

    /** Throws an unchecked exception naming the file when it cannot be read. */
    public static DatasetStub createFromFCS(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String header = new String(bytes, 0, 58, StandardCharsets.US_ASCII);
            if (!header.startsWith("FCS3.")) {
                throw new IOException("not an FCS 3.0/3.1 file");
            }
            int textBegin = offset(header, 10), textEnd = offset(header, 18);
            long dataBegin = offset(header, 26), dataEnd = offset(header, 34);
            Map<String, String> keywords = readText(new String(bytes, textBegin, textEnd - textBegin + 1, StandardCharsets.UTF_8));
            if (dataBegin == 0 && dataEnd == 0) {
                dataBegin = Long.parseLong(keyword(keywords, "$BEGINDATA"));
                dataEnd = Long.parseLong(keyword(keywords, "$ENDDATA"));
            }
            int par = Integer.parseInt(keyword(keywords, "$PAR"));
            int tot = Integer.parseInt(keyword(keywords, "$TOT"));
            String dataType = keyword(keywords, "$DATATYPE").toUpperCase(Locale.ROOT);
            String byteOrder = keyword(keywords, "$BYTEORD");
            ByteBuffer data = ByteBuffer.wrap(bytes, (int) dataBegin, (int) (dataEnd - dataBegin + 1));
            if (byteOrder.equals("1,2,3,4")) {
                data.order(ByteOrder.LITTLE_ENDIAN);
            } else if (byteOrder.equals("4,3,2,1")) {
                data.order(ByteOrder.BIG_ENDIAN);
            } else {
                throw new IOException("unsupported $BYTEORD " + byteOrder);
            }
            String[] names = new String[par];
            int[] bits = new int[par];
            for (int p = 0; p < par; p++) {
                names[p] = keyword(keywords, "$P" + (p + 1) + "N");
                bits[p] = Integer.parseInt(keyword(keywords, "$P" + (p + 1) + "B"));
            }
            double[][] rows = new double[tot][par];
            for (int r = 0; r < tot; r++) {
                for (int p = 0; p < par; p++) {
                    rows[r][p] = readValue(data, dataType, bits[p]);
                }
            }
            return new DatasetStub(file.getName(), names, rows);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot read FCS file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static int offset(String header, int start) {
        return Integer.parseInt(header.substring(start, start + 8).trim());
    }

    /** The first character is the delimiter; a doubled delimiter stands for one inside a value. */
    private static Map<String, String> readText(String text) {
        char delimiter = text.charAt(0);
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != delimiter) {
                token.append(c);
            } else if (i + 1 < text.length() && text.charAt(i + 1) == delimiter) {
                token.append(delimiter);
                i++;
            } else {
                tokens.add(token.toString());
                token.setLength(0);
            }
        }
        Map<String, String> keywords = new HashMap<>();
        for (int i = 0; i + 1 < tokens.size(); i += 2) {
            keywords.put(tokens.get(i).toUpperCase(Locale.ROOT), tokens.get(i + 1));
        }
        return keywords;
    }

    private static String keyword(Map<String, String> keywords, String name) throws IOException {
        String value = keywords.get(name);
        if (value == null) {
            throw new IOException("missing keyword " + name);
        }
        return value.trim();
    }

    private static double readValue(ByteBuffer data, String dataType, int bits) throws IOException {
        switch (dataType) {
            case "F":
                return data.getFloat();
            case "D":
                return data.getDouble();
            case "I":
                switch (bits) {
                    case 8:
                        return data.get() & 0xff;
                    case 16:
                        return data.getShort() & 0xffff;
                    case 32:
                        return data.getInt() & 0xffffffffL;
                    default:
                        throw new IOException("unsupported $PnB " + bits + " for integer data");
                }
            default:
                throw new IOException("unsupported $DATATYPE " + dataType);
        }
    }

    public String[] getShortColumnNames() {
        return shortColumnNames;
    }

    public String getFileName() {
        return fileName;
    }

    public int getRowCount() {
        return rows.length;
    }

    public double[] getRow(int i) {
        return rows[i];
    }
}
