package org.obnevio.viewer;

import java.io.File;

public class Rename {
    public static void main(String[] args) {

        File tilesFolder = new File("C:\\Users\\someuser\\Documents\\hu\\2017.07.07-Human.Tonsil.Testing.Argonaut.Kits-5x5.8cyc.35GB\\processed\\segm\\segm-1\\masks");

        File[] tiles = tilesFolder.listFiles((e) -> e.getName().startsWith("reg002"));
        for (File tile : tiles) {
           File[] files = tile.listFiles();
           for (File file : files) {
               String oldName = file.getName();
               // Takes the text after the first "reg001", e.g. "reg001_X01_Y01.tif" becomes
               // "reg002_X01_Y01.tif"; a name without "reg001" is left as it is.
               if (!oldName.contains("reg001")) continue;
               String newName = tile.getAbsolutePath() + "\\" + "reg002" + oldName.split("reg001")[1];
               // The boolean result is ignored, so a failed rename passes silently.
               file.renameTo(new File(newName));
           }
        }
    }
}
