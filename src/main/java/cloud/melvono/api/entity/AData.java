package cloud.melvono.api.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AData extends JSONObject {
    public AData() {
    }

    public AData(String text) throws JSONException {
        super(text);
    }

    @Override
    public AData put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String getString(String key) {
        return isNull(key) ? null : optString(key);
    }

    public Integer getInteger(String key) {
        return has(key) ? optInt(key) : null;
    }

    public Iterable<String> getKeys() {
        return this::keys;
    }
}
