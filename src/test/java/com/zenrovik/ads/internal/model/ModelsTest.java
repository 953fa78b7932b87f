/*
 * Deserializes hand-written JSON into the models through Deserialize, the path the list answers
 * take. Checks what the getters give back, what survives a Parcel round trip, and how
 * Campaign.bidding compares eCPM strings against another campaign or a number.
 */
package com.zenrovik.ads.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zenrovik.ads.internal.core.Interstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The models read from the server's JSON, Campaign through a Parcel, bidding comparisons.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * A full campaign with a string eCPM and an .html end card, shared by the list test and the
     * Parcel test.
     */
    private static final String CAMPAIGN = "{\"ecpm\": \"2.5\", \"bundle_id\": \"com.example.puzzle\","
            + " \"sub_task_id\": \"i1\", \"end_type\": 7, \"type\": 2, \"is_bidding\": 1, \"track_type\": \"1\","
            + " \"unique_track_id\": \"t-i1\", \"land_page\": \"http://ads/land\","
            + " \"play_time\": 15, \"media\": {\"url\": \"http://ads/v.mp4\","
            + " \"end_card\": \"http://ads/e.html\", \"icon\": \"http://ads/i.png\", \"title\": \"Puzzle\","
            + " \"description\": \"Match\", \"button_text\": \"Install\"}}";

    /**
     * Builds a campaign that holds only an eCPM string and empty media.
     */
    private static Campaign campaign(String ecpm) throws Exception {
        return (Campaign) Deserialize.deserialize(Campaign.class, "{\"ecpm\": \"" + ecpm + "\", \"media\": {}}");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsTheListAnswerLeavingOutCampaignsWithoutMedia() throws Exception {
        // Interstitial's generic superclass argument gives the list answer type: ServerModel of
        // Data of a Campaign list.
        Type type = ((ParameterizedType) Interstitial.class.getGenericSuperclass()).getActualTypeArguments()[0];
        ServerModel<ServerModel.Data<List<Campaign>>> model = (ServerModel<ServerModel.Data<List<Campaign>>>)
                Deserialize.deserialize(type, "{\"code\": 0, \"time\": 1700000000, \"country\": \"US\", \"data\":"
                        + " {\"group\": 3, \"videos\": [" + CAMPAIGN + ", {\"sub_task_id\": \"i3\"}]}}");

        assertEquals(1700000000L, model.getTime());
        assertEquals("US", model.getCountry());
        assertEquals(3, model.getData().getGroup());
        // The second video has no media, so only i1 is kept.
        assertEquals(1, model.getData().getVideos().size());
        Campaign campaign = model.getData().getVideos().get(0);
        assertEquals("i1", campaign.getSub_task_id());
        // With end_type 7 and an .html end card, isHtmlEndCard is true and the end card URL is
        // returned unchanged.
        assertEquals(2, campaign.getUIType());
        assertTrue(campaign.isHtmlEndCard());
        assertEquals("http://ads/e.html", campaign.getUIEndCard());
        assertEquals("Install", campaign.getUIButtonText());
    }

    @Test
    public void readsAdvancedBiddingData() throws Exception {
        AdvancedBiddingData data = (AdvancedBiddingData) Deserialize.deserialize(AdvancedBiddingData.class,
                "{\"chance\": 1, \"list\": [{\"network_name\": \"ab\", \"worth\": 2.5}, {\"worth\": 1}]}");
        assertTrue(data.hasChance());
        assertEquals(2, data.getList().size());
        // Neither entry names a format, and getFormatData gives the first one, whose worth is 2.5.
        assertEquals("ab", data.getFormatData("interstitial").getNetwork_name());
        assertEquals(2.5, data.getFormatData("interstitial").getWorth(), 0);

        // Empty JSON gives no chance and no entry for any format.
        AdvancedBiddingData empty = (AdvancedBiddingData) Deserialize.deserialize(AdvancedBiddingData.class, "{}");
        assertFalse(empty.hasChance());
        assertNull(empty.getFormatData("interstitial"));
    }

    @Test
    public void campaignGoesThroughAParcelAndBack() throws Exception {
        Campaign campaign = (Campaign) Deserialize.deserialize(Campaign.class, CAMPAIGN);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(campaign, 0);
        parcel.setDataPosition(0);
        // Reading back with Campaign's class loader builds a new object from the parcel alone.
        Campaign back = parcel.readParcelable(Campaign.class.getClassLoader());

        assertEquals("2.5", back.getEcpm());
        assertEquals("com.example.puzzle", back.getBundle_id());
        assertEquals(7, back.getEnd_type());
        assertEquals(2, back.getType());
        assertEquals(1, back.getIs_bidding());
        assertEquals(15, back.getPlay_time());
        // fetch_time travels in the parcel, so a copy ages from the same moment as the original.
        assertEquals(campaign.getFetch_time(), back.getFetch_time());
        assertEquals("http://ads/v.mp4", back.getMedia().getSource());
        assertEquals("Puzzle", back.getUITitle());
        assertEquals("Install", back.getUIButtonText());
        assertEquals("t-i1", back.getUnique_track_id());
        assertEquals("1", back.getTrack_type());
        assertEquals("http://ads/land", back.getLand_page());
    }

    @Test
    public void biddingComparesEcpms() throws Exception {
        Campaign high = campaign("2.5");
        Campaign low = campaign("1.0");
        Campaign unreadable = campaign("abc");
        // Comparison is by parsed eCPM, and ties win. 2.5 beats 1.0; 1.0 against 1.0 is a tie and
        // wins; any campaign beats null; abc counts as 0, so it loses to 1.0 but meets a bid of
        // 0.0. Against a number, 2.5 meets 2.5 but not 2.6.
        assertTrue(high.bidding(low));
        assertFalse(low.bidding(high));
        assertTrue("a tie goes to this campaign", low.bidding(campaign("1.0")));
        assertTrue(low.bidding((Campaign) null));
        assertFalse("an unreadable eCPM counts as 0", unreadable.bidding(low));
        assertTrue(unreadable.bidding(0.0));
        assertTrue(high.bidding(2.5));
        assertFalse(high.bidding(2.6));
    }
}
