/*
 * Holds the experiment description that Gson reads from a JSON file. loadFromJSON opens the file
 * as UTF-8 and lets Gson fill the private fields by matching JSON keys to field names, and the
 * getters return those values as stored.
 */
package org.obnevio.viewer;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The experiment's description, read from its Experiment.json.
 */
public class Experiment {

    /**
     * Gson matches JSON keys to these field names exactly, so renaming a field stops it from being
     * read, and a key missing from the file leaves its field null or 0.
     */
    private String[] region_names;
    private int[] regIdx;
    private int region_width;
    private int region_height;
    private int num_cycles;
    private String[] channel_names;
    private int num_z_planes;

    /**
     * A missing or unreadable file throws IOException, a malformed one Gson's JsonParseException.
     */
    public static Experiment loadFromJSON(File file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            Experiment exp = new Gson().fromJson(reader, Experiment.class);
            // Gson returns null when the reader holds no JSON value at all, such as an empty file,
            // and this turns that case into an IOException.
            if (exp == null) {
                throw new IOException("Empty experiment file: " + file.getAbsolutePath());
            }
            return exp;
        }
    }

    public String[] getRegion_names() {
        return region_names;
    }

    public int[] getRegIdx() {
        return regIdx;
    }

    public int getRegionWidthInTiles() {
        return region_width;
    }

    public int getRegionHeightInTiles() {
        return region_height;
    }

    public int getNum_cycles() {
        return num_cycles;
    }

    public String[] getChannel_names() {
        return channel_names;
    }

    public int getNum_z_planes() {
        return num_z_planes;
    }
}
