// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.types;

import java.util.LinkedHashMap;
import java.util.Map;

/** A key file that the backend deploys to the phone, with its meta data. */
public class LegicNeonFile {
    public static class MetaValue {
        private final String value;

        MetaValue(String value) {
            this.value = value;
        }

        public String getStringValue() {
            return value;
        }
    }

    private final byte[] fileId;
    private final Map<String, MetaValue> metaData = new LinkedHashMap<>();
    // Kept by the stand-in's manager.
    public LegicNeonFileState state = LegicNeonFileState.REQUESTED;
    public boolean activated;
    public boolean isDefault;

    public LegicNeonFile(byte[] fileId, Map<String, String> metaData) {
        this.fileId = fileId;
        metaData.forEach((key, value) -> this.metaData.put(key, new MetaValue(value)));
    }

    public LegicNeonFileState getFileState() {
        return state;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public Map<String, MetaValue> getMetaData() {
        return metaData;
    }

    public String getMetaDataStringValue(String key) {
        MetaValue value = metaData.get(key);
        return value == null ? null : value.getStringValue();
    }

    public boolean isActivated() {
        return activated;
    }

    @Override
    public String toString() {
        StringBuilder meta = new StringBuilder();
        metaData.forEach((key, value) -> meta.append(' ').append(key).append('=').append(value.getStringValue()));
        return "LegicNeonFile[" + state + (activated ? " activated" : "") + (isDefault ? " default" : "") + meta + "]";
    }
}
