package com.caltetro.web.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import stubs.server.EcgStandInServer;

/**
 * Test helper: starts the stand-in server on a free loopback port, points ServerApi at it through
 * the ecg.server property, and writes items into the stand-in's folder.
 */
public class StandIn {

    public static EcgStandInServer start(File folder) throws IOException {
        EcgStandInServer server = EcgStandInServer.start(0, folder);
        System.setProperty("ecg.server", "127.0.0.1:" + server.getPort() + "/");
        ServerApi.instance = null;
        return server;
    }

    /** Writes kind/id.properties (kind: users, patients or records) from key, value pairs. */
    public static void put(File folder, String kind, String id, String... keyValues) throws IOException {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
            props.setProperty(keyValues[i], keyValues[i + 1]);
        File file = new File(folder, kind + "/" + id + ".properties");
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            props.store(out, null);
        }
    }
}
