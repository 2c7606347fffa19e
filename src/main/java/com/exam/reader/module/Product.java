/*
 * Tree node for the catalog of categories and products, built from a JSON object and linked into a
 * parent and child tree for GroupAdapter. Its registration records in infos decide whether it is
 * registered, whether it is valid at a given time and when it expires. Validity checks use the
 * local clock shifted by the shared offset in RegisterInfo.serverTimeValue.
 */
package com.exam.reader.module;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import lib.custom.adapter.GroupAdapter;

import org.json.JSONObject;

public class Product implements GroupAdapter.IChilds<Product> {

    public long id = 0;
    /**
     * Stays -1 when the JSON has no parent key.
     */
    public long pid = -1;
    public long softwareType = 0;
    public long order = 0;
    public String name = null;
    public String remark = null;
    public String iconPath = null;
    /**
     * Stays at the epoch when the time is missing or fails to parse.
     */
    public Date updateTime = new Date(0);
    public Type type = Type.CATEGORY;

    public ArrayList<Product> childs;
    public ArrayList<RegisterInfo> infos;

    private static final String ID_KEY = "subject_id";
    private static final String PID_KEY = "subject_pid";
    private static final String ORDER_KEY = "subject_no";
    private static final String NAME_KEY = "subject_name";
    private static final String REMARK_KEY = "subject_remark";
    private static final String ICON_KEY = "icon";
    private static final String UPDATE_TIME_KEY = "update_time";
    private static final String TYPE_KEY = "subject_type";
    private static final String SOFTWARE_TYPE_KEY = "software_type_value";

    public Product() {
    }

    public Product(JSONObject json) {
        // With a null object every field keeps its default value.
        if (json != null) {
            id = json.optLong(ID_KEY, 0);
            pid = json.optLong(PID_KEY, -1);
            order = json.optLong(ORDER_KEY, 0);
            softwareType = json.optLong(SOFTWARE_TYPE_KEY, 0);
            name = json.optString(NAME_KEY, null);
            remark = json.optString(REMARK_KEY, null);
            iconPath = json.optString(ICON_KEY, null);
            // Any positive raw value maps to PRODUCT; zero, a negative value or a missing key maps
            // to CATEGORY.
            type = Type.fromRawValue(json.optInt(TYPE_KEY, 0));
            String time = json.optString(UPDATE_TIME_KEY, null);
            if (time != null && time.length() != 0) {
                // The pattern expects a date, a 24-hour time and fractional seconds. On
                // ParseException the trace is printed and the epoch default stays.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                try {
                    updateTime = sdf.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public enum Type {
        CATEGORY,
        PRODUCT;

        /**
         * CATEGORY gives 0 and PRODUCT gives 1, and fromRawValue turns each back into the same
         * constant.
         */
        public int rawValue() {
            int ret = 1;

            switch (this) {
                case CATEGORY:
                    ret = 0;
                    break;
            }
            return ret;
        }

        public static Type fromRawValue(int value) {
            return value > 0 ? PRODUCT : CATEGORY;
        }
    }

    /**
     * This is true for any non-empty list, even when every record has expired; isValid checks the
     * dates.
     */
    public boolean isRegister() {
        return infos != null && infos.size() > 0;
    }

    @Override
    public void addChild(Product child) {
        if (child == null)
            return;

        if (childs == null)
            childs = new ArrayList<>();

        // The parent link is set before the child is appended. The child is not checked for
        // duplicates or for an earlier parent.
        child.setParent(this);
        childs.add(child);
    }

    @Override
    public boolean isOver() {
        // Products are leaves; categories can hold children.
        return type == Type.PRODUCT;
    }

    @Override
    public ArrayList<Product> childs() {
        return childs;
    }

    /**
     * A weak link, so a child does not keep its parent reachable; getParent returns null once the
     * parent has been collected.
     */
    private WeakReference<Product> _weakParent;

    @Override
    public void setParent(Product parent) {
        if (_weakParent != null) {
            // clear() drops only this reference object; the old parent itself is left unchanged.
            _weakParent.clear();
        }
        if (parent == null) {
            _weakParent = null;
        } else {
            _weakParent = new WeakReference<>(parent);
        }
    }

    @Override
    public Product getParent() {
        return _weakParent == null ? null : _weakParent.get();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof  Product))
            return false;

        // Equality uses only the id, so two nodes with the same id but different names are equal.
        return ((Product) o).id == this.id;
    }

    public boolean isValid(long timestamp) {
        if (infos == null)
            return false;

        // One record whose window covers the timestamp is enough; a null or empty list gives
        // false.
        for (RegisterInfo info : infos) {
            if (info.isValid(timestamp))
                return true;
        }
        return false;
    }

    public boolean isValid() {
        // The local time in milliseconds plus the server offset. With an offset of 5000, the check
        // runs five seconds ahead of the device clock.
        long timestamp = new Date().getTime() + RegisterInfo.serverTimeValue;

        return isValid(timestamp);
    }

    public java.util.Date getExpireDate() {
        if (infos == null)
            return null;

        // Takes the latest expireTime among all records. An empty list, or times that are all zero
        // or negative, leave time at 0, and the result is null.
        long time = 0;
        for (RegisterInfo info : infos) {
            long _time = info.expireTime.getTime();
            System.out.println(_time);
            if (_time > time) {
                time = _time;
            }
        }
        if (time > 0) {
            return new Date(time);
        }else
        {
            System.out.println("错误的时间"+infos.size());
            return null;
        }
    }

    public String getExpireString()
    {
        java.util.Date date = getExpireDate();

        if (date == null)
        {
            // Shown in place of a date when no expiry can be found.
            return "未知";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        return sdf.format(date);
    }

}
