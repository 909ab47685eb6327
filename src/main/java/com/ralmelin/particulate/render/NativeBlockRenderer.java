/*
 * Loads the DDA native library when the class is first initialized and exposes native methods
 * backed by it. Loading first tries the system library path. If that fails, it maps the name to
 * the platform file name, picks a destination directory, copies the matching resource out of the
 * JAR and loads it by absolute path. Exceptions raised during extraction are caught and only
 * logged, so class initialization goes on.
 */
package com.ralmelin.particulate.render;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NativeBlockRenderer {
    private static final boolean DEBUG = true;

    static {
        // Runs on class initialization, so loading is attempted before any native method below can
        // be invoked.
        load();
    }

    public static void load() {
        load("DDA");
    }

    public static void load(String name) {
        try {
            System.loadLibrary(name);
            log("Native library loaded successfully from system path");
        } catch (UnsatisfiedLinkError e) {
            // Only an UnsatisfiedLinkError leads to the JAR fallback, which extracts the same
            // library name.
            errorHandler(name);
        }
    }

    public static void errorHandler(String name) {
        log("System library not found, attempting JAR extraction");
        // Turns the bare name into the platform file name, e.g. "DDA" becomes libDDA.so on Linux
        // and DDA.dll on Windows; the same name is looked up in the JAR.
        String libraryName = System.mapLibraryName(name);
        String libraryPath = getExtractionPath(libraryName);

        try {
            Path parentDir = Paths.get(libraryPath).getParent();
            // Needed for the ~/.dda fallback, which getExtractionPath returns without creating.
            if (!Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
            extractFromJar(libraryName, libraryPath);
            // System.load needs an absolute path, which getExtractionPath supplies.
            System.load(libraryPath);
            log("Successfully loaded extracted library: " + libraryPath);
        } catch (Exception ex) {
            // Exceptions stop here, including the UnsupportedOperationException from
            // getOSDirectory, and are reported only when DEBUG is on.
            logError(ex);
        }
    }

    // Places the library in the Java installation's bin (Windows) or lib directory,
    // preferring the parent of java.home when it already has that directory, or else in
    // .dda in the user's home, as an ordinary user may not write there.
    private static String getExtractionPath(String libraryName) {
        String javaHome = System.getProperty("java.home");
        File baseDir = new File(javaHome);
        File libDir;

        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            File candidateDir = baseDir.getParentFile();
            File winBin = new File(candidateDir, "bin");
            // E.g. java.home C:\jdk\jre with an existing C:\jdk\bin gives C:\jdk\bin; otherwise
            // C:\jdk\jre\bin.
            if (winBin.exists()) baseDir = candidateDir;
            libDir = new File(baseDir, "bin");
        } else if (os.contains("mac")) {
            // On macOS the parent of java.home is never considered.
            libDir = new File(baseDir, "lib");
        } else {
            // Every OS not matched above takes this branch, using an os.arch subdirectory such as
            // lib/amd64.
            File candidateDir = baseDir.getParentFile();
            String arch = System.getProperty("os.arch");
            File linuxLib = new File(candidateDir, "lib/" + arch);
            if (linuxLib.exists()) baseDir = candidateDir;
            libDir = new File(baseDir, "lib/" + arch);
        }

        if (!libDir.exists()) {
            // The mkdirs result is ignored; the writability check below also covers a directory
            // that could not be created.
            libDir.mkdirs();
        }
        if (!Files.isWritable(libDir.toPath())) {
            libDir = new File(System.getProperty("user.home"), ".dda");
        }

        return libDir.getAbsolutePath() + File.separator + libraryName;
    }

    private static void extractFromJar(String libraryName, String destination) throws IOException {
        String osDir = getOSDirectory();
        String resourcePath = "native/" + osDir + "/" + libraryName;

        log("Attempting to extract resource: " + resourcePath);

        try (InputStream is = getResourceStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            // REPLACE_EXISTING overwrites a library left by an earlier run with the copy from the
            // JAR.
            Files.copy(is, Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
            new File(destination).setExecutable(true);
            log("Extracted native library to: " + destination);
        }
    }

    private static InputStream getResourceStream(String resourcePath) {
        InputStream is = NativeBlockRenderer.class.getClassLoader().getResourceAsStream(resourcePath);
        // The class-loader lookup takes a path without a leading slash, while
        // Class.getResourceAsStream needs the slash to resolve from the root instead of this
        // class's package.
        if (is == null) {
            is = NativeBlockRenderer.class.getResourceAsStream("/" + resourcePath);
        }
        return is;
    }

    private static String getOSDirectory() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "mac";
        if (os.contains("nix") || os.contains("nux") || os.contains("aix")) return "linux";

        // Reaches the catch in errorHandler, so an unsupported OS ends with a logged error.
        throw new UnsupportedOperationException("Unsupported OS: " + os);
    }

    private static void log(String message) {
        // DEBUG is a constant true, so every message is printed.
        if (DEBUG) System.out.println("[DDA] " + message);
    }

    private static void logError(Exception ex) {
        if (DEBUG) {
            System.err.println("[DDA] Failed to extract or load native library: " + ex);
        }
    }

    public static native void updateMap(long[] map);

    public static native void clearVisibilityCache();

    public static native boolean visibleInMap(double minX, double minY, double minZ,
                                             double maxX, double maxY, double maxZ);
}
