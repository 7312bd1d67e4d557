/*
 * Immutable snapshot of the player's current role, sent along with payments and role reports.
 * Fields are set only in the constructor, and partyName, balance and serverTime have no getters,
 * so they appear only in toString. SSCPay copies the server, role and level fields into its order
 * request, and SSCUser passes dataType, serverId and roleId to the account center.
 */
package com.valvobex.psdk.bean;

/**
 * 游戏角色信息
 */
public class RoleInfo {
    /**
     * The value is passed through as given; nothing in this class checks that it falls in 1 to 4.
     */
    private int dataType; // 1 选择服务器，2 创建角色，3 进入游戏，4 角色升级
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private String partyName;
    /**
     * Held as text rather than a number and read only by toString.
     */
    private String balance;
    private int vipLevel;
    private int serverTime;

    public RoleInfo(int dataType, String serverId, String serverName, String roleId, String roleName,
                    int roleLevel, String partyName, String balance, int vipLevel, int serverTime) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.partyName = partyName;
        this.balance = balance;
        this.vipLevel = vipLevel;
        this.serverTime = serverTime;
    }

    public int getDataType() {
        return dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    @Override
    public String toString() {
        return "RoleInfo{dataType=" + dataType + ", serverId='" + serverId + "', serverName='" + serverName
                + "', roleId='" + roleId + "', roleName='" + roleName + "', roleLevel=" + roleLevel
                + ", partyName='" + partyName + "', balance='" + balance + "', vipLevel=" + vipLevel
                + ", serverTime=" + serverTime + "}";
    }
}
