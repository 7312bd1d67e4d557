/*
 * Mutable account record carrying the stored fields of a saved user, plus helpers that split the
 * stored phone string into area code and number. No field is validated. A phone of null stands for
 * an unbound account.
 */
package com.valvobex.center.bean;

/**
 * 账号中心用户，对应 DBHelper 的 user 表中的一行。
 * phone 保存为 "区号+号码"（如 "86+13800000000"），未绑定时为空。
 */
public class UserBean {
    /** 列名，顺序与 DBHelper 建表的注释一致。 */
    public static final String[] USER_COLUMNS = {"uid", "token", "uname", "pwd", "nickname", "phone",
            "age", "imageurl", "is_third", "last_login_time", "logined_time", "user_type"};

    /**
     * Getter and setter names use uId and uName, while the column names are "uid" and "uname".
     */
    private long uId;
    private String token;
    private String uName;
    private String pwd;
    private String nickName;
    private String phone;
    private int age;
    private String imageUrl;
    /**
     * Stored as the "is_third" column and exposed as isThird().
     */
    private boolean third;
    private long lastLoginTime;
    private int loginedTime;
    private int userType;

    public long getUId() {
        return uId;
    }

    public void setUId(long uId) {
        this.uId = uId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** 不带区号的手机号，未绑定时为 ""。 */
    public String getPhoneNum() {
        if (phone == null) {
            return "";
        }
        // "86+13800000000" gives "13800000000". A phone with no '+' has indexOf -1, so the whole
        // string is returned.
        return phone.substring(phone.indexOf('+') + 1);
    }

    /** 手机号的区号，没有区号时为 86。 */
    public int getPhoneArea() {
        int index = phone == null ? -1 : phone.indexOf('+');
        // The index must be greater than 0, so "+138..." with an empty prefix, or a phone with no
        // '+', both fall back to 86. "852+..." returns 852.
        if (index > 0) {
            try {
                return Integer.parseInt(phone.substring(0, index));
            } catch (NumberFormatException e) {
                // 区号不是数字时按默认值处理
            }
        }
        return 86;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getLoginedTime() {
        return loginedTime;
    }

    public void setLoginedTime(int loginedTime) {
        this.loginedTime = loginedTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    @Override
    public String toString() {
        // 不输出 token 和密码，避免写进日志
        return "UserBean{uid=" + uId + ", uname=" + uName + ", nickname=" + nickName + ", phone=" + phone
                + ", age=" + age + ", isThird=" + third + ", lastLoginTime=" + lastLoginTime
                + ", loginedTime=" + loginedTime + ", userType=" + userType + "}";
    }
}
