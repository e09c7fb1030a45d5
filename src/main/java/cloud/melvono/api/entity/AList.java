package cloud.melvono.api.entity;

import org.json.JSONArray;

public class AList extends JSONArray {
}
