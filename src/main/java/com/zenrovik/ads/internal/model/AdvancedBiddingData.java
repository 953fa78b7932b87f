/*
 * Holds a sampling probability and a list of per-network bid entries parsed from JSON. deserialize
 * reads chance, then passes the nested list string to Deserialize along with the declared generic
 * type of the list field, so each element becomes an ABListData that fills itself from its own
 * JSON. hasChance then draws against chance, and getFormatData picks the first entry.
 */
package com.zenrovik.ads.internal.model;

import com.zenrovik.ads.internal.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class AdvancedBiddingData implements JsonDeserializable {
    private double chance;
    private List<ABListData> list;

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        // A missing or non-numeric chance becomes 0, so hasChance then never returns true.
        chance = jsonObject.optDouble("chance", 0);
        // The field is looked up by name so that its generic type, List<ABListData>, reaches
        // Deserialize; renaming the field without changing this string breaks the lookup.
        Field list = ClassUtils.getField(getClass(), "list");
        this.list = (List) Deserialize.deserialize(list.getGenericType(),
                jsonObject.optString("list"));
    }

    public double getChance() {
        return chance;
    }

    public List<ABListData> getList() {
        return list;
    }

    public boolean hasChance() {
        // Math.random() is in [0, 1), so a chance of 0.25 succeeds about one call in four and any
        // chance of 1 or more always succeeds.
        return Math.random() < getChance();
    }


    /**
     * Returns the first entry of the list, or null if there is none.
     * @param ad_format ad format (not used)
     * @return abListData
     */
    public ABListData getFormatData(String ad_format) {
        List<ABListData> list = getList();
        return list != null && list.size() > 0 ? list.get(0) : null;
    }

    public static class ABListData implements JsonDeserializable {
        private String country;
        private String date;
        private String network_id;
        private String network_name;
        private String type;
        private double worth;

        public String getType() {
            return type;
        }

        public double getWorth() {
            return worth;
        }

        public String getCountry() {
            return country;
        }

        public String getNetwork_id() {
            return network_id;
        }

        public String getDate() {
            return date;
        }

        public String getNetwork_name() {
            return network_name;
        }

        @Override
        public void deserialize(String json, Type type) throws Exception {
            // Absent keys become empty strings and a missing worth becomes 0.
            JSONObject jsonObject = new JSONObject(json);
            date = jsonObject.optString("date");
            network_id = jsonObject.optString("network_id");
            worth = jsonObject.optDouble("worth", 0);
            country = jsonObject.optString("country");
            this.type = jsonObject.optString("type");
            network_name = jsonObject.optString("network_name");
        }
    }
}
