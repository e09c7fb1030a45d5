package cloud.melvono.api.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AResult extends AData {
    public AResult() {
        this(200);
    }

    public AResult(int code) {
        put("code", (Integer) code);
        put("remark", "");
        put("data", new AData());
    }

    public AResult(String text) throws JSONException {
        super(text);
        JSONObject data = optJSONObject("data");
        setData(data == null ? new AData() : new AData(data.toString()));
    }

    public void setCode(int code) {
        put("code", (Integer) code);
    }

    public AResult setRemark(String remark) {
        put("remark", remark);
        return this;
    }

    public void setResultId(int resultId) {
        put("result_id", (Integer) resultId);
    }

    public void setData(AData data) {
        put("data", data);
    }

    public void putData(String key, Object value) {
        ((AData) opt("data")).put(key, value);
    }
}
