package com.cylazo.stt.SDK;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 엔진, 서비스 프로젝트 자체의 버전 정보를 제공하기 위한 클래스
 * 
 * 버전은 major, minor 까지는 필수이고, release, build 는 바이너리를 구성하기위해 필요한 represent 용도이다. SDK와 서비스가 이 값들을
 * 동일하게 가진다면 동일한 바이너리를 사용중임을 의미한다.
 * 
 * major 와 minor 를 통해 각 프로젝트의 버전 관리를 할 수 있다.
 */
public class DioVersion implements Parcelable {
    /** major version 값 */
    public final int major;

    /** minor version 값 */
    public final int minor;

    /** release version 값 */
    public final int release;

    /** build version 값 */
    public final int build;

    /** 빌드 날짜 */
    public final Date date;

    /** version name 값 */
    public final String name;

    /**
     * 버전 정보 객체를 생성한다.
     * 
     * @param major
     *            majer version값
     * @param minor
     *            minor version값
     * @param release
     *            release version값
     * @param build
     *            build version값
     * @param date
     *            build 날짜 정보
     * @param name
     *            현 버전의 이름
     */
    public DioVersion(int major, int minor, int release, int build, Date date, String name) {
        // date must not be null, because getVersionString formats it and writeToParcel calls
        // getTime on it.
        this.major = major;
        this.minor = minor;
        this.release = release;
        this.build = build;
        this.date = date;
        this.name = name;
    }

    /** 패킷 전달을 위한 객체를 생성한다 */
    DioVersion(Parcel p) {
        // Fields are read in the same order writeToParcel writes them. Changing one side without
        // the other scrambles every later field.
        major = p.readInt();
        minor = p.readInt();
        release = p.readInt();
        build = p.readInt();
        // The date travels as epoch milliseconds.
        date = new Date(p.readLong());
        name = p.readString();
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    /**
     * major, minor 버전을 스트링 형태로 가져온다.
     * 
     * @return major minor 버전을 스트링으로 표현
     */
    public String getSimpleVersionString() {
        return major + "." + minor;
    }

    /**
     * 현재 버전의 이름을 스트링 형태로 가져온다.
     * 
     * @return 버전의 이름
     */
    String getVersionNameString() {
        // A null name becomes an empty string so callers can concatenate without a check.
        return (name == null) ? "" : name;
    }

    /**
     * 버전을 스트링 형태로 가져온다.
     * 
     * @return 버전을 스트링 형태로 가져온다.
     */
    @SuppressLint("SimpleDateFormat")
    public String getVersionString() {
        // Release is added only when it is zero or more, and build only when release was also
        // added. The yyyyMMdd date follows with no separator. Example: 1, 2, 3, -1 gives "1.2.3"
        // and then the eight date digits, while 1, 2, -1, 4 gives "1.2" and then the date.
        return "" + major + "." + minor + ((release >= 0) ? ("." + release) + ((build >= 0) ? "." + build : "") : "")
                + (new SimpleDateFormat("yyyyMMdd")).format(date);
    }

    /**
     * 버전 네임을 가지고 있는지 아닌지 확인한다.
     * 
     * @return 버전 네임이 설정되어 있다면 true. 아니면 false를 리턴한다.
     */
    boolean hasVersionName() {
        return null != name;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // A name, when present, is followed by one space before the version string.
        String strName = (null == name) ? "" : (name + " ");

        return strName + getVersionString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(release);
        dest.writeInt(build);
        dest.writeLong(date.getTime());
        dest.writeString(name);
    }

    /** 패킷 전달을 위한 객체를 생성하기 위한 클래스 */
    public static final Parcelable.Creator<DioVersion> CREATOR = new Parcelable.Creator<DioVersion>() {
        /** {@inheritDoc} */
        @Override
        public DioVersion createFromParcel(Parcel in) {
            return new DioVersion(in);
        }

        /** {@inheritDoc} */
        @Override
        public DioVersion[] newArray(int size) {
            return new DioVersion[size];
        }
    };
}
