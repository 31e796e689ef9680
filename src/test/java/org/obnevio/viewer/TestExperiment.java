package org.obnevio.viewer;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Writes small experiment folders, laid out as the viewer reads them, for the tests. */
public class TestExperiment {

    /**
     * Tiny tiles keep the written files small.
     */
    public static final int TILE_W = 6, TILE_H = 4;

    /** Experiment.json and channelNames.txt for regions 1..regions of width x height tiles. */
    public static File create(File root, int regions, int width, int height, int cycles, String[] channels, int z) throws IOException {
        String names = IntStream.rangeClosed(1, regions).mapToObj(r -> "\"R" + r + "\"").collect(Collectors.joining(","));
        String idx = IntStream.rangeClosed(1, regions).mapToObj(String::valueOf).collect(Collectors.joining(","));
        String chs = Arrays.stream(channels).map(c -> "\"" + c + "\"").collect(Collectors.joining(","));
        write(new File(root, "Experiment.json"), String.format("{\"region_names\":[%s],\"regIdx\":[%s],\"region_width\":%d,\"region_height\":%d,"
                + "\"num_cycles\":%d,\"channel_names\":[%s],\"num_z_planes\":%d}", names, idx, width, height, cycles, chs, z));
        // Cycle by cycle, channels in order, e.g. 2 cycles of {DAPI, CD4} give cyc1_DAPI,
        // cyc1_CD4, cyc2_DAPI, cyc2_CD4.
        String all = IntStream.range(0, cycles).boxed()
                .flatMap(c -> Arrays.stream(channels).map(ch -> "cyc" + (c + 1) + "_" + ch)).collect(Collectors.joining("\n"));
        write(new File(root, "channelNames.txt"), all + "\n");
        return root;
    }

    /** The value of every pixel of plane n (from 1) of tile (x, y). */
    public static int planeValue(int x, int y, int n) {
        // E.g. tile (1, 2) plane 3 gives 1203. Values are distinct while y < 10 and n < 100.
        return 1000 * x + 100 * y + n;
    }

    /** One 16-bit TIFF a plane, named so that they sort in plane order. */
    public static void writePlanes(File folder, int x, int y, int planes) {
        folder.mkdirs();
        for (int n = 1; n <= planes; n++) {
            ShortProcessor sp = new ShortProcessor(TILE_W, TILE_H);
            sp.setValue(planeValue(x, y, n));
            sp.fill();
            // Three digits keep name order equal to plane order up to 999.
            new FileSaver(new ImagePlus("p", sp)).saveAsTiff(new File(folder, String.format("plane_%03d.tif", n)).getAbsolutePath());
        }
    }

    /** One mask PNG a z plane, with a 1 at (z, 0). */
    public static void writeMasks(File folder, int z) {
        folder.mkdirs();
        for (int i = 1; i <= z; i++) {
            ByteProcessor bp = new ByteProcessor(TILE_W, TILE_H);
            // Mask z has a single pixel at x = z, so z must stay below TILE_W.
            bp.set(i, 0, 1);
            new FileSaver(new ImagePlus("m", bp)).saveAsPng(new File(folder, String.format("mask_z%02d.png", i)).getAbsolutePath());
        }
    }

    /** A list-mode FCS 3.1 file of float data, little-endian. */
    public static void writeFcs(File file, String[] names, float[][] rows) throws IOException {
        // '|' is the TEXT delimiter and also its first character. BYTEORD 1,2,3,4 marks
        // little-endian, and each parameter is a 32-bit float.
        StringBuilder text = new StringBuilder("|$BYTEORD|1,2,3,4|$DATATYPE|F|$MODE|L|$NEXTDATA|0|$PAR|" + names.length + "|$TOT|" + rows.length);
        for (int p = 0; p < names.length; p++) {
            text.append("|$P").append(p + 1).append("N|").append(names[p]).append("|$P").append(p + 1).append("B|32|$P")
                    .append(p + 1).append("E|0,0|$P").append(p + 1).append("R|262144");
        }
        int dataLength = 4 * names.length * rows.length;
        // the data offsets are written in fixed width, so the TEXT length does not depend on them
        int textEnd = 58 + text.length() + "|$BEGINDATA|00000000|$ENDDATA|00000000|".length() - 1;
        // Data follows TEXT at once, e.g. 2 columns x 3 rows = 24 bytes from 197 to 220.
        int dataBegin = textEnd + 1, dataEnd = dataBegin + dataLength - 1;
        text.append(String.format("|$BEGINDATA|%08d|$ENDDATA|%08d|", dataBegin, dataEnd));
        // The two zeros mean there is no analysis segment.
        String header = String.format("FCS3.1    %8d%8d%8d%8d%8d%8d", 58, textEnd, dataBegin, dataEnd, 0, 0);
        // Little-endian to match $BYTEORD. Values are written row by row.
        ByteBuffer data = ByteBuffer.allocate(dataLength).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] row : rows) {
            for (float v : row) {
                data.putFloat(v);
            }
        }
        file.getParentFile().mkdirs();
        // ASCII gives one byte per character, which the offsets above rely on. Names must be
        // ASCII.
        byte[] head = (header + text).getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(head, head.length + dataLength);
        System.arraycopy(data.array(), 0, out, head.length, dataLength);
        Files.write(file.toPath(), out);
    }

    public static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
