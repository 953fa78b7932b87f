package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Type;

/**
 * The video of a campaign, with what its end card shows.
 */
public class Media extends DownloadItem implements JsonDeserializable, Parcelable {
    private String url;
    private String end_card;
    private String icon;
    private String title;
    private String description;
    private String button_text;

    public Media() {
    }

    @Override
    public String getSource() {
        return url;
    }

    public File getStorageFile() {
        return new File(getStoragePath());
    }

    public String getEnd_card() {
        return end_card;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButton_text() {
        return button_text;
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        url = jsonObject.optString("url");
        end_card = jsonObject.optString("end_card");
        icon = jsonObject.optString("icon");
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
        button_text = jsonObject.optString("button_text");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(end_card);
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(button_text);
    }

    protected Media(Parcel parcel) {
        url = parcel.readString();
        end_card = parcel.readString();
        icon = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        button_text = parcel.readString();
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
