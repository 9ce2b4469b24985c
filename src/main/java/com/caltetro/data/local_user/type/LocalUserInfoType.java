/*
 * Holds one local patient and carries it across Android Parcels. The Parcel constructor and
 * writeToParcel handle the same seventeen fields in the same order, from id to productCode.
 * serverId, updateTime, nickname, avatar and address are not parceled and come back at their
 * defaults.
 */
package com.caltetro.data.local_user.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.caltetro.localdata.type.AbstructLocalDataType;

/**
 * One local patient: a row of local_user_info_table and the file user/&lt;id&gt;.hku. The stored
 * fields carry the column and tag names; the last five are set by LocalUserInfoFactory only.
 */
public class LocalUserInfoType extends AbstructLocalDataType {
    public String id;
    public String name;
    public int gender;
    // -1 means no birthday
    public Long birthday = -1L;
    public long createTime;
    public String race;
    public int age;
    public int height;
    public float weight;
    public String comment;
    public String email;
    public String fixedTel;
    public String cellTel;
    public String idCard;
    public String parentId;
    public int source;
    public String productCode;

    public int serverId;
    public long updateTime;
    public String nickname;
    public String avatar;
    public String address;

    public LocalUserInfoType() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; birthday's -1 initial value is
     * replaced even when null was written.
     */
    public LocalUserInfoType(Parcel in) {
        id = in.readString();
        name = in.readString();
        gender = in.readInt();
        birthday = (Long) in.readValue(Long.class.getClassLoader());
        createTime = in.readLong();
        race = in.readString();
        age = in.readInt();
        height = in.readInt();
        weight = in.readFloat();
        comment = in.readString();
        email = in.readString();
        fixedTel = in.readString();
        cellTel = in.readString();
        idCard = in.readString();
        parentId = in.readString();
        source = in.readInt();
        productCode = in.readString();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor field for field; one mismatch shifts every later read.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(gender);
        dest.writeValue(birthday);
        dest.writeLong(createTime);
        dest.writeString(race);
        dest.writeInt(age);
        dest.writeInt(height);
        dest.writeFloat(weight);
        dest.writeString(comment);
        dest.writeString(email);
        dest.writeString(fixedTel);
        dest.writeString(cellTel);
        dest.writeString(idCard);
        dest.writeString(parentId);
        dest.writeInt(source);
        dest.writeString(productCode);
    }

    /**
     * Android rebuilds instances from a Parcel through this field, using the Parcel constructor.
     */
    public static final Parcelable.Creator<LocalUserInfoType> CREATOR = new Parcelable.Creator<LocalUserInfoType>() {
        @Override
        public LocalUserInfoType createFromParcel(Parcel source) {
            return new LocalUserInfoType(source);
        }

        @Override
        public LocalUserInfoType[] newArray(int size) {
            return new LocalUserInfoType[size];
        }
    };
}
