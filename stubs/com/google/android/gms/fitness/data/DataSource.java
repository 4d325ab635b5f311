// A plain stand-in for Google Fit's DataSource, which is not served here (Google Fit is not on Maven Central).
package com.google.android.gms.fitness.data;

import android.content.Intent;

/**
 * Where fitness data comes from: its data type and whether it is raw or derived. An intent carries
 * one as the stream identifier in the EXTRA_DATA_SOURCE extra.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;
    public static final String EXTRA_DATA_SOURCE = "vnd.google.fitness.data_source";

    private final DataType dataType;
    private final int type;
    private final String streamName;

    private DataSource(DataType dataType, int type, String streamName) {
        this.dataType = dataType;
        this.type = type;
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }

    /** "raw" or "derived", the data type's name and, when set, the stream name, joined by ':'. */
    public String getStreamIdentifier() {
        String id = (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName();
        return streamName.isEmpty() ? id : id + ":" + streamName;
    }

    /** The data source an intent carries, or null when it holds none or an unknown one. */
    public static DataSource extract(Intent intent) {
        String id = intent == null ? null : intent.getStringExtra(EXTRA_DATA_SOURCE);
        if (id == null) {
            return null;
        }
        String[] parts = id.split(":", 3);
        if (parts.length < 2 || !(parts[0].equals("raw") || parts[0].equals("derived"))) {
            return null;
        }
        DataType dataType = DataType.forName(parts[1]);
        if (dataType == null) {
            return null;
        }
        return new DataSource(dataType, parts[0].equals("raw") ? TYPE_RAW : TYPE_DERIVED,
                parts.length == 3 ? parts[2] : "");
    }

    public static final class Builder {
        private DataType dataType;
        private int type = -1;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            if (type != TYPE_RAW && type != TYPE_DERIVED) {
                throw new IllegalStateException("Must set data source type");
            }
            return new DataSource(dataType, type, "");
        }
    }
}
