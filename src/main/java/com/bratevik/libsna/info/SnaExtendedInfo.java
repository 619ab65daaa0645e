/*
 * Plain data shape for the extended-info JSON that SnaInfoHelper parses with Gson; field names
 * match JSON keys, and apps holds per-app entries.
 */
package com.bratevik.libsna.info;

import java.util.ArrayList;

public class SnaExtendedInfo {
    public String snaId;
    public String description;
    public String location;
    public String token;
    public String npi;
    public ArrayList<SnaExtInfoApp> apps;

    public static class SnaExtInfoApp {
        public String app;
        public String project;
        public String patient;

        /**
         * Formats as "[app, project, patient]", printing "null" for unset fields.
         */
        @Override
        public String toString() {
            return "[" + app + ", " + project + ", " + patient + "]";
        }
    }
}
