/*
 * Registration record tying a product id to device and card strings and to a window of validity,
 * which can be passed between Android components as a Parcelable. The static serverTimeValue holds
 * a time offset that Product adds to the device clock.
 */
package com.exam.reader.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RegisterInfo implements  Parcelable {

    public long id = 0;
    public long productID = 0;
    public String imei = null;
    public String card = null;
    public Date createTime = null;
    public Date expireTime = null;
    public Date validTime = null;


    public RegisterInfo()
    {

    }

    @Override
    public String toString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // validTime and expireTime must both be set, or format throws.
        return "生效日期: " + sdf.format(validTime) + "\n失效日期: " + sdf.format(expireTime);
    }

    public boolean isValid(long timestamp)
    {
        // The window excludes its start and includes its end. With validTime 1000 and expireTime
        // 2000, a timestamp of 1000 gives false and 2000 gives true.
        return timestamp > validTime.getTime() && timestamp <= expireTime.getTime();
    }

    /**
     * Fields are read in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    public RegisterInfo(Parcel in) {
        id = in.readLong();
        productID = in.readLong();
        imei = in.readString();
        card = in.readString();
        createTime = new Date(in.readLong());
        expireTime = new Date(in.readLong());
        validTime = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(productID);
        dest.writeString(imei);
        dest.writeString(card);
        // All three dates must be non-null, because getTime is called on each.
        dest.writeLong(createTime.getTime());
        dest.writeLong(expireTime.getTime());
        dest.writeLong(validTime.getTime());
    }

    public static final Parcelable.Creator<RegisterInfo> CREATOR = new Parcelable.Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel in) {
            return new RegisterInfo(in);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };

    /**
     * Milliseconds added to the device clock to estimate server time; shared by every caller of
     * Product.isValid().
     */
    public static long serverTimeValue = 0;
}
