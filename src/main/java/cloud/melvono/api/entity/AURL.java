package cloud.melvono.api.entity;

import org.json.JSONException;

public class AURL {
    public enum TYPE {FILE, LBS, BLE, PAY, RTC, APP}

    private TYPE type;
    private String op;
    private String keyName;
    private String url;
    private AData params = new AData();
    private int resultId;

    public AURL(String text) {
        try {
            AData json = new AData(text);
            for (TYPE t : TYPE.values()) {
                if (t.name().equals(json.getString("type"))) {
                    type = t;
                }
            }
            op = json.getString("op");
            keyName = json.getString("key_name");
            url = json.getString("url");
            if (json.optJSONObject("params") != null) {
                params = new AData(json.getJSONObject("params").toString());
            }
            resultId = json.optInt("result_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TYPE getType() {
        return type;
    }

    public String getOp() {
        return op;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getUrl() {
        return url;
    }

    public AData getParams() {
        return params;
    }

    public int getResultId() {
        return resultId;
    }
}
