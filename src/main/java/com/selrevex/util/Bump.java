/*
 * Gson-mapped record of a single bump: its id, its owner's id, a time in epoch milliseconds and a
 * latitude/longitude pair, with equality keyed on the id.
 */
package com.selrevex.util;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Bump {
    /**
     * The annotation names fix the JSON keys, so renaming a field leaves serialization unchanged.
     */
    @SerializedName("id")
    private String mBumpId;

    @SerializedName("ownerid")
    private String mOwnerId;

    @SerializedName("time")
    private long mTime;

    @SerializedName("latitude")
    private double mLat;

    @SerializedName("longitude")
    private double mLon;

    public final void setId(String id) { mBumpId = id; }
    public String getId() { return mBumpId; }

    public final void setOwnerId(String owner) { mOwnerId = owner; }
    public String getOwnerId() { return mOwnerId; }

    public final void setTime(long time) { mTime = time; }
    public long getTime() { return mTime; }

    /**
     * Formats in the default time zone; S prints milliseconds without padding, so 5 ms gives ".5"
     * and 123 ms gives ".123".
     */
    public String getTimeAsString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        return df.format(new Date(mTime));
    }

    public final void setLat(double lat) { mLat = lat; }
    public double getLat() { return mLat; }

    public final void setLon(double lon) { mLon = lon; }
    public double getLon() { return mLon; }


    /**
     * Equality, and so the hash, uses the id alone, and two null ids count as equal.
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof Bump)
        {
            String otherId = ((Bump)obj).mBumpId;
            return mBumpId == null ? otherId == null : mBumpId.equals(otherId);
        }
        return false;
    }

    /**
     * Mirrors equals: a null id hashes to 0, so equal bumps share a hash.
     */
    public int hashCode()
    {
        return mBumpId == null ? 0 : mBumpId.hashCode();
    }

    /**
     * The no-argument constructor lets Gson create an instance before filling its fields.
     */
    public Bump() {
    }

    public Bump(String id, String ownerId, double lat, double lon, long time) {
        setId(id);
        setOwnerId(ownerId);
        setLat(lat);
        setLon(lon);
        setTime(time);
     }
}
