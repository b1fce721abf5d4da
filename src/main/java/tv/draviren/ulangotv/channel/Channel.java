package tv.draviren.ulangotv.channel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.draviren.ulangotv.DravirenTVApplication;

/**
 * This is the definition of an IPTV Channel
 */
public class Channel implements Parcelable {

    public Integer wasPlaying;
    public final int providerAccountId;

    public static final int USE_VLC_PLAYER = 1;
    public static final int USE_ANDROID_PLAYER = 2;
    public String state;
    public String halt;
    public String repeat;
    private final String category_id;

    /**
     * channel number
     */
    public final int number;
    /**
     * Name of channel
     */
    public final String title;
    /**
     * Url of Playlist
     */
    public final String playlistUrl;
    /**
     * Channel description
     */
    public final String description;
    /**
     * Logo url
     */
    public final String logo_30x30;
    /**
     * Stream url
     */
    public String streamUrl;
    public final String subtitle;
    /**
     * Playlistname
     */
    private final String playlistName;
    /**
     * player chosen by the last automatic switch, 0 if none
     */
    public Integer last_auto_switch;
    public String profile_name;
    private int mPlayer = USE_ANDROID_PLAYER;
    private final ArrayList<Channel> alternatives;
    /*
    index of the current alternative, -1 for the primary channel
     */
    private Integer ix = -1;

    public Channel(int number, String title, String playlistUrl, String description, String category_id, String logo_30x30, String streamUrl, String playlistName, ArrayList<Channel> alternatives) {
        wasPlaying = 0;

        Pattern p = Pattern.compile(".*<p>PA: (\\d+)</p>.*");
        Matcher  m = p.matcher(description);
        // Only the first "<p>PA: n</p>" match is used; with no match the id is 0. A number too
        // large for int makes parseInt throw.
        providerAccountId = (m.find()) ? Integer.parseInt( description.replaceAll( "(?s)^.*<p>PA: (\\d+)</p>.*$", "$1" ) ): 0;
        String title1 = title.replace(" - OTHER", "");
        // Test lists carry a source id in the title, e.g. "Foo (42)" becomes title "Foo" with
        // "<p>ChannelSourceId: 42</p>" inserted after "</h3>".
        if(playlistName.equals("m3u Testlists")){
            String channelSourceId = title1.replaceAll(".*\\((\\d+)\\)","$1");
            title1 = title1.replaceAll(" \\(\\d+\\)","");
            description = description.replaceAll(" \\(\\d+\\)","");
            description = description.replaceAll("</h3>", "</h3><p>ChannelSourceId: "+channelSourceId+"</p>");
        }
        this.number = number;
        // User setting 16 picks the default player: true means the Android player, false means
        // VLC.
        mPlayer = (DravirenTVApplication.getAppContext().getUserDataBoolean(16)) ? USE_ANDROID_PLAYER : USE_VLC_PLAYER;
        if (description.indexOf("Best Player:") >= 0)
            mPlayer = USE_ANDROID_PLAYER;
        last_auto_switch = 0;
        if(title1.contains("Weitere Channels"))
            title1 = "Fundgrube";
        this.title = title1;
        this.playlistUrl = playlistUrl;
        this.description = description;
        this.category_id = category_id;
        this.logo_30x30 = logo_30x30;
        this.streamUrl = streamUrl;
        // This runs after streamUrl is assigned because isFlash reads the field. An rtmp stream
        // always forces VLC, overriding the "Best Player:" hint.
        if (isFlash()) {
            mPlayer = USE_VLC_PLAYER;
            // turn an "&id=" parameter into a path separator
            this.streamUrl = this.streamUrl.replaceAll("\\/?&id=", "/");
        }
        String playlistName1= playlistName;
        if (playlistName.contains("draviren.tv")) {
            // A trailing "draviren.tv" (and an optional dot before it) is stripped, e.g.
            // "sport.draviren.tv" gives subtitle "sport".
            subtitle = playlistName.replaceAll("\\.?draviren\\.tv$", "");
            playlistName1 = "DravirenTV";
        }
        else {
            subtitle = null;
        }
        this.playlistName = (playlistName1) ;
        this.alternatives = alternatives;
        // ix is not parcelled, so a restored channel always starts back on the primary entry.
        ix = -1; // means not in alternatives mode
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. ix is not written, so it
     * reverts to its field default.
     */
    private Channel(Parcel in) {
        number = in.readInt();
        title = in.readString();
        playlistUrl = in.readString();
        description = in.readString();
        // readInt into an Integer auto-boxes. The matching writeInt in writeToParcel throws if
        // last_auto_switch is null.
        last_auto_switch = in.readInt();
        category_id = in.readString();
        logo_30x30 = in.readString();
        streamUrl = in.readString();
        playlistName = in.readString();
        alternatives = in.createTypedArrayList(Channel.CREATOR);
        subtitle = in.readString();
        wasPlaying = in.readInt();
        providerAccountId = in.readInt();
        profile_name = in.readString();
        state = in.readString();
        halt = in.readString();
        repeat = in.readString();
        mPlayer = in.readInt();
    }

    public boolean isFlash() {
        return (streamUrl != null && streamUrl.startsWith("rtmp:"));
    }

    public boolean isStable() {
            return description.contains("Stable") || description.contains("Stabil");
    }

    public Channel getCurrent() {
        Channel ret = this;
        // A stale ix (for example after the list was replaced) drops back to the primary channel
        // instead of failing.
        try { // when watching alternatives from other category after screen rotation index should have changed
            if(ix >= 0) {
                if(alternatives != null && alternatives.size() != 0) {
                    ret = alternatives.get(ix);
                }
                else ix = -1; // means current channel not in alternatives
            }
        }
        catch (IndexOutOfBoundsException e) {
            ix = -1; // means current channel not in alternatives
        }
        return ret;
    }
    /**
     * At the last alternative this stays put and returns the same channel again.
     */
    public Channel getNext() {
        if (hasNext())
            ix++;
        return getCurrent();
    }
    /**
     * After the last alternative it wraps to the primary channel (ix = -1), so repeated calls
     * cycle through every entry.
     */
    public Channel getCircular() {
        // like getNext, but in an circular way
        if (hasNext())
            ix++;
        else
            ix = -1; // means pointing on the primary channel like never "next" was called.
        return getCurrent();
    }
    public Channel getPrevious() {
        if (hasPrevious())// be sure in range
            ix--;
        return getCurrent();
    }
    public Boolean hasNext() {
        // This throws NullPointerException when alternatives is null, while getCurrent tolerates
        // null.
        return (ix < (alternatives.size() - 1));
    }
    public Boolean hasPrevious() { // means: less than primary channel
        return (ix >= 0 ); // primary channel means -1
    }

    public void addAlternative(Channel c) {
        alternatives.add(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(number);
        out.writeString(title);
        out.writeString(playlistUrl);
        out.writeString(description);
        out.writeInt(last_auto_switch);
        out.writeString(category_id);
        out.writeString(logo_30x30);
        out.writeString(streamUrl);
        out.writeString(playlistName);
        out.writeTypedList(alternatives);
        out.writeString(subtitle);
        out.writeInt(wasPlaying);
        out.writeInt(providerAccountId);
        out.writeString(profile_name);

        out.writeString(state);
        out.writeString(halt);
        out.writeString(repeat);
        out.writeInt(mPlayer);
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public String getPlaylistName() {
        return playlistName;
    }
    public String getUrl() {
        String ret = playlistUrl;
        if(ret == null)
            ret = streamUrl;
        return ret;
    }
    public String getStreamUrl() {
        return streamUrl;
    }
    public int preferredPlayer() { return mPlayer; }
    /**
     * mPlayer is only recomputed if it is not positive; a valid choice is kept.
     */
    public void resetPlayer() {
        // sets Player according to DravirenTV preferences and resets autoplayer flag
        if(mPlayer <= 0) {
            mPlayer = (DravirenTVApplication.getAppContext().getUserDataBoolean(16)) ? USE_ANDROID_PLAYER : USE_VLC_PLAYER;
        }
        last_auto_switch = 0;
    }
    /**
     * Returns the new player, 0 if unchanged (flash on VLC), or -1 if an automatic switch was
     * already recorded. Manual switches are always allowed.
     */
    public int switchPlayer(boolean auto_switch) { // returns -1 if an automatic switch was already done
        if(!auto_switch || last_auto_switch <= 0 ) { // means OK for auto switch
            int old_player = mPlayer;
            switch (mPlayer) { // new
                case USE_VLC_PLAYER:
                    if(!isFlash()) // cannot switch back if stream is flash
                        mPlayer = USE_ANDROID_PLAYER;
                    break;
                case USE_ANDROID_PLAYER:
                    mPlayer = USE_VLC_PLAYER;
                    break;
            }
            // Only automatic switches are recorded, limiting auto switching to once until
            // resetPlayer.
            if(auto_switch)
                last_auto_switch = mPlayer;
            return (old_player == mPlayer) ? 0 : mPlayer; // returns 0 if player was not switched - especially for flash-streams
        }
        else return -1;
    }
}
