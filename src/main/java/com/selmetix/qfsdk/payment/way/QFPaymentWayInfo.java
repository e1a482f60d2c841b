/*
 * Holds what is needed to show and route one payment way: id, name, summary, enabled and disabled
 * icons, colors and background, whether the way is known locally, and the pay channel id. Every
 * setter stores its value as given, null included, with no checks.
 */
package com.selmetix.qfsdk.payment.way;

import android.graphics.Bitmap;

public class QFPaymentWayInfo implements Cloneable {

    private String mName;
    private int mId;
    /**
     * Read from the islocal attribute when the manager loads its resource. mergePayAbility changes
     * enable state and channel id only on entries where this is false, and the entries it creates
     * have it false.
     */
    private boolean mIsLocalAbility;
    /**
     * Stays 0 for entries loaded from the resource until mergePayAbility copies a server channel
     * id in.
     */
    private int mPayChannelId;

    private String mSummary;
    private Bitmap mDisableIcon;
    private Bitmap mIcon;
    private String mColor;
    private String mDisableColor;
    /**
     * Starts false and the resource loader never sets it. A loaded entry stays disabled until
     * mergePayAbility enables it, or until getPaymentWayInfos enables a copy of it.
     */
    private boolean mIsEnable;

    private Bitmap mDisableBackground;


    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        this.mIcon = icon;
    }

    public void setColor(String color) {
        this.mColor = color;
    }

    public String getColor() {
        return this.mColor;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean enable) {
        this.mIsEnable = enable;
    }

    public Bitmap getDisableBackground() {
        return mDisableBackground;
    }

    public void setDisableBackground(Bitmap disableBackground) {
        this.mDisableBackground = disableBackground;
    }

    public Bitmap getDisableIcon() {
        return mDisableIcon;
    }

    public void setDisableIcon(Bitmap disableIcon) {
        this.mDisableIcon = disableIcon;
    }

    public String getDisableColor() {
        return mDisableColor;
    }

    public void setDisableColor(String disableColor) {
        this.mDisableColor = disableColor;
    }

    public boolean isLocalAbility() {
        return mIsLocalAbility;
    }

    public void setIsLocalAbility(boolean isLocalAbility) {
        this.mIsLocalAbility = isLocalAbility;
    }

    public int getPayChannelId() {
        return this.mPayChannelId;
    }

    public void setPayChannelId(int channelId) {
        this.mPayChannelId = channelId;
    }

    /** A copy whose enable state changes apart from this one; the icons are shared. */
    @Override
    public QFPaymentWayInfo clone() {
        try {
            return (QFPaymentWayInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
