/*
 * Represents one ad campaign parsed from JSON, with its creative details held in a Media object.
 * The no-arg constructor stamps fetch_time, and isValid compares that stamp with the current time.
 * The UI-facing methods map raw fields onto the UICampaign view and fall back to empty strings
 * when media is absent. Parcel support writes and reads every field in one fixed order, including
 * fetch_time, so a campaign keeps its age across a parcel round trip. The bidding methods compare
 * ecpm strings as numbers.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.core.Biddable;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class Campaign implements JsonDeserializable, UICampaign, Biddable<Campaign> {
    /**
     * Equals 1,800,000; isValid compares it against the difference between two Utils.getTimestamp
     * values.
     */
    private static final long ADVERTISING_TIMEOUT = 30 * 60 * 1000;
    private String  ecpm;
    private String  bundle_id;
    private String  sub_task_id;
    private int     end_type;
    private String  ad_id;
    private String  download_url;
    private String  is_normal;
    private String  is_redirect;
    private Media   media;
    private int     type;                 // 2 maps to UI type 2, anything else to UI type 1
    private long    play_time;
    private String  unique_track_id;
    private String  track_type;
    private String  land_page;
    private long    fetch_time;
    private int     is_bidding;

    public Campaign() {
        fetch_time = Utils.getTimestamp();
    }

    public boolean isValid() {
        // For example, a campaign fetched at timestamp 1,000,000 stays valid while the timestamp
        // is below 2,800,000.
        return Utils.getTimestamp() - fetch_time < ADVERTISING_TIMEOUT;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public String getSub_task_id() {
        return sub_task_id;
    }

    public Media getMedia() {
        return media;
    }

    public int getEnd_type() {
        return end_type;
    }

    public String getAd_id() {
        return ad_id;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getIs_normal() {
        return is_normal;
    }

    public String getIs_redirect() {
        return is_redirect;
    }

    public String getUnique_track_id() {
        return unique_track_id;
    }

    public String getTrack_type() {
        return track_type;
    }

    public String getLand_page() {
        return land_page;
    }

    public int getType() {
        return type;
    }

    public long getPlay_time() {
        return play_time;
    }

    public long getFetch_time() {
        return fetch_time;
    }

    public int getIs_bidding() {
        return is_bidding;
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        ecpm = jsonObject.optString("ecpm");
        bundle_id = jsonObject.optString("bundle_id");
        sub_task_id = jsonObject.optString("sub_task_id");
        end_type = jsonObject.optInt("end_type");
        ad_id = jsonObject.optString("ad_id");
        download_url = jsonObject.optString("download_url");
        is_normal = jsonObject.optString("is_normal");
        is_redirect = jsonObject.optString("is_redirect");
        unique_track_id = jsonObject.optString("unique_track_id");
        track_type = jsonObject.optString("track_type");
        land_page = jsonObject.optString("land_page");
        this.type = jsonObject.optInt("type");
        is_bidding = jsonObject.optInt("is_bidding");

        // An existing Media is reused and refilled; otherwise a new one is made, so media is never
        // null after this method.
        if (media == null) {
            media = new Media();
        }

        play_time = jsonObject.optLong("play_time");
        // optString yields an empty string when the media key is missing, and that empty string is
        // what Media.deserialize receives.
        media.deserialize(jsonObject.optString("media"), Media.class);
    }

    @Override
    public boolean isPlayable() {
        Media media = getMedia();
        return media != null && media.getStorageFile().exists();
    }

    @Override
    public int getUIType() {
        int type = getType();
        // Only type 2 maps to 2; type 1, the 0 that a missing key produces, and every other value
        // all map to 1.
        if (type != 1) {
            if (type == 2) {
                return 2;
            }
        }
        return 1;
    }

    @Override
    public int getUIEndType() {
        return getEnd_type();
    }

    @Override
    public long getUIPlayTime() {
        return getPlay_time();
    }

    @Override
    public String getUIEndCard() {
        // Media is non-null after deserialize, but a Campaign that was never deserialized has
        // none, and the parcel carries that null through, hence the empty-string fallback.
        return getMedia() != null ? getMedia().getEnd_card() : "";
    }


    @Override
    public String getUIIcon() {
        return getMedia() != null ? getMedia().getIcon() : "";
    }

    @Override
    public String getUITitle() {
        return getMedia() != null ? getMedia().getTitle() : "";
    }

    @Override
    public String getUIDescription() {
        return getMedia() != null ? getMedia().getDescription() : "";
    }

    @Override
    public String getUIButtonText() {
        return getMedia() != null ? getMedia().getButton_text() : "";
    }

    @Override
    public String getUIPlayUrl() {
        return getMedia() != null ? getMedia().getStoragePath() : "";
    }

    @Override
    public boolean isHtmlEndCard() {
        // End type 7 marks an HTML end card; any other value does not.
        return getUIEndType() == 7;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Campaign(Parcel) exactly.
        dest.writeString(getEcpm());
        dest.writeString(getBundle_id());
        dest.writeString(getSub_task_id());
        dest.writeInt(getEnd_type());
        dest.writeString(getAd_id());
        dest.writeString(getDownload_url());
        dest.writeString(getIs_normal());
        dest.writeString(getIs_redirect());
        dest.writeInt(getType());
        dest.writeParcelable(getMedia(), 0);
        dest.writeLong(getPlay_time());
        // fetch_time travels with the parcel rather than being restamped, so isValid keeps
        // measuring age from the original fetch.
        dest.writeLong(getFetch_time());
        dest.writeInt(getIs_bidding());
        dest.writeString(getUnique_track_id());
        dest.writeString(getTrack_type());
        dest.writeString(getLand_page());
    }

    /**
     * Reads fields in the same sequence that writeToParcel writes them; a mismatch would shift
     * every later value into the wrong field.
     */
    public Campaign(Parcel parcel) {
        ecpm = parcel.readString();
        bundle_id = parcel.readString();
        sub_task_id = parcel.readString();
        end_type = parcel.readInt();
        ad_id = parcel.readString();
        download_url = parcel.readString();
        is_normal = parcel.readString();
        is_redirect = parcel.readString();
        type = parcel.readInt();
        media = parcel.readParcelable(Media.class.getClassLoader());
        play_time = parcel.readLong();
        fetch_time = parcel.readLong();
        is_bidding = parcel.readInt();
        unique_track_id = parcel.readString();
        track_type = parcel.readString();
        land_page = parcel.readString();
    }

    /**
     * Android uses this CREATOR to rebuild Campaign instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel source) {
            return new Campaign(source);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    @Override
    public boolean bidding(Campaign other) {
        // A null opponent always loses, and ties win because of >=. Both ecpm strings are
        // converted by Utils.toSafeDouble with 0.0 as the second argument, so "1.5" against "1.5"
        // returns true, as does "2" against "1.5".
        return other == null || Utils.toSafeDouble(getEcpm(), 0.0) >= Utils.toSafeDouble(other.getEcpm(), 0.0);
    }

    @Override
    public boolean bidding(double other) {
        // Compares this campaign's numeric ecpm with a raw price, again treating a tie as a win.
        return Utils.toSafeDouble(getEcpm(), 0.0) >= other;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return super.equals(obj);
    }
}
